/*
 * Requests a password with the same sorted, signed query string as the proxy-aware client, but
 * signs with a fixed key and connects directly, with no proxy. The body is parsed only on status
 * 200. Failures from HTTP, I/O or parsing are wrapped as the cause of a PasswordException, with no
 * error code attached.
 */
package com.fenvetra.activation.client;

import com.fenvetra.activation.RequestSigner;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.xml.sax.SAXException;

/**
 * This class relies on the HttpClient library available from apache.
 */
public class PasswordServiceImpl implements PasswordService {

	private String remoteService;

	public PasswordServiceImpl(String remoteService) {
		this.remoteService = remoteService;
	}

	public PasswordRequest genPasswd(String mathID, String activationKey,
			String productName, String version, boolean trialUse)
			throws PasswordException {
		PasswordRequest theResult = null;
		Map<String, String> params = new HashMap<String, String>();

		params.put("mathid", mathID);
		params.put("actkey", activationKey);
		params.put("product", productName);
		params.put("version", version);
		// The trial flag is sent as "1" or "0", as in the other HTTP client.
		params.put("trial", trialUse ? "1" : "0");

		String queryParameters = RequestSigner.buildParamQueryString(params);

		GetMethod method = new GetMethod(remoteService + '?' + queryParameters);

		// The signature covers queryParameters exactly as they appear after the '?'.
		method.addRequestHeader("Authorization", RequestSigner.getSignature(
				queryParameters, "SHARED_SECRET_PLACEHOLDER"));
		HttpClient client = new HttpClient();

		// Set timeout to five seconds
		client.getHttpConnectionManager().getParams()
				.setConnectionTimeout(5 * 1000);

		// Execute the actual call.
		int statusCode = 0;

		try {
			statusCode = client.executeMethod(method);

			// Any other status leaves theResult null, so the method returns null without throwing.
			if (statusCode == HttpStatus.SC_OK) {
				InputStream result = null;
				try {
					result = method.getResponseBodyAsStream();

					PasswordServiceParser parser = new PasswordServiceParser();
					theResult = parser.parseDocument(result);
				} catch (SAXException e) {
					throw new PasswordException(e);
				} catch (ParserConfigurationException e) {
					throw new PasswordException(e);
				} finally {
					// An IOException from close propagates to the outer IOException catch and is
					// wrapped there.
					if (result != null) {
						result.close();
					}
				}
			}
		} catch (HttpException e) {
			throw new PasswordException(e);
		} catch (IOException e) {
			throw new PasswordException(e);
		}

		return theResult;
	}
}

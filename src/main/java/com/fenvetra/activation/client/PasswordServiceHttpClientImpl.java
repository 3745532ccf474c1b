/*
 * Sends a signed GET to a remote password service and turns its XML reply into a PasswordRequest.
 * genPasswd builds the parameter map and the sorted query string. runRequest sends that string in
 * the URL and signs the same string into the Authorization header, using the stored secret after
 * it passes through transformString. The request goes through the proxy host configuration when
 * there is one. Non-200 statuses and network exceptions become PasswordException values that carry
 * a PasswordRequest error code. genPasswd parses the returned stream and closes it afterwards.
 */
package com.fenvetra.activation.client;

import com.fenvetra.activation.RequestSigner;
import com.fenvetra.paclet.client.net.ProxySettings;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NoHttpResponseException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.xml.sax.SAXException;

/**
 *  This class relies on Apache Commons HttpClient for http connectivity.
 */
public class PasswordServiceHttpClientImpl implements PasswordService {

	private String remoteService;
	private String secret;
	private ProxySettings proxySettings;
	
	public PasswordServiceHttpClientImpl(String remoteService, String secret, ProxySettings proxySettings) {
		this.remoteService = remoteService;
		this.secret = secret;
		this.proxySettings = proxySettings;
	}

	public PasswordRequest genPasswd(String mathID, String activationKey,
									String productName, String version,
									boolean trialUse)
									throws PasswordException {
		Map<String,String> params = new HashMap<String,String>();
		PasswordRequest theResult = null;
		
		params.put("mathid",mathID);
		params.put("actkey",activationKey);
		params.put("product",productName);
		params.put("version",version);
		// The trial flag is sent as "1" or "0".
		params.put("trial",trialUse ? "1" : "0");

		String requestURL = remoteService;
		// One string serves as both the URL query and the signed data, so the signature covers
		// exactly what is sent.
		String queryParameters = RequestSigner.buildParamQueryString(params);

		InputStream result = null;
		try {
			result = runRequest(requestURL, queryParameters);

			PasswordServiceParser parser = new PasswordServiceParser();
			theResult = parser.parseDocument(result);
		} catch (SAXException e) {
			throw new PasswordException(PasswordRequest.ErrorResponse,e.getMessage());
		} catch (ParserConfigurationException e) {
			throw new PasswordException(PasswordRequest.ErrorResponse,e.getMessage());
		} catch (IOException e) {
			throw new PasswordException(PasswordRequest.ErrorResponse,e.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw new PasswordException(PasswordRequest.ErrorRuntime,e.getMessage());
		} catch (PasswordException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PasswordException(PasswordRequest.ErrorException,e.getMessage());
		} finally {
			// Closing happens here because runRequest hands ownership of the response stream to
			// this caller.
			try {
				if (result != null) {
					result.close();
				}
			} catch (IOException e) {
				throw new PasswordException(PasswordRequest.ErrorResponse,e.getMessage());
			}
		} 

		return theResult;
	}

	InputStream runRequest(String requestURL, String queryParameters)
			throws PasswordException {
		InputStream result = null;

		// Prepare the HTTP call
		GetMethod method = new GetMethod(requestURL + '?' + queryParameters);

		// the stored secret is ROT13-encoded
		StringBuffer secretBuffer = new StringBuffer(secret);
		transformString(secretBuffer);
		method.addRequestHeader("Authorization", RequestSigner.getSignature(queryParameters, secretBuffer.toString()));
		HttpClient client = new HttpClient();

		// Set timeout to five seconds
		client.getHttpConnectionManager().getParams()
				.setConnectionTimeout(5 * 1000);

		// proxySettings must be non-null here. A null host configuration means the request goes
		// out directly.
		HostConfiguration hostConfiguration = proxySettings.getProxyForHttpClient(requestURL);
                
		// Execute the actual call.
		int statusCode = 0;

		try {
			if (hostConfiguration != null) {
				statusCode = client.executeMethod(hostConfiguration, method);
				} else {
					statusCode = client.executeMethod(method);
				}

			if (statusCode != HttpStatus.SC_OK) {
				// For example, status 500 gives 2500, statuses 503 and 404 map to
				// ErrorServerUnavailable (505), and 403 maps to ErrorAuthorization (506).
				int errCode = PasswordRequest.ErrorHttp + statusCode;
				switch (statusCode) {
				case 503:
				case 404:
					errCode = PasswordRequest.ErrorServerUnavailable;
					break;
				case 403:
					errCode = PasswordRequest.ErrorAuthorization;
					break;
				}
				// connection failed
				throw new PasswordException(errCode, HttpStatus
						.getStatusText(statusCode));
			}

			// Returns the open body stream, which the caller must close.
			result = method.getResponseBodyAsStream();

		} catch (UnknownHostException e) {
			// The specific I/O failures are caught before the general IOException, which maps
			// anything left to ErrorCommunicationServer.
			throw new PasswordException(PasswordRequest.ErrorUnknownIpAddress,
					e.getMessage());
		} catch (NoHttpResponseException e) {
			throw new PasswordException(PasswordRequest.ErrorServerUnavailable,
					e.getMessage());
		} catch (ConnectTimeoutException e) {
			throw new PasswordException(PasswordRequest.ErrorServerUnavailable,
					e.getMessage());
		} catch (HttpException e) {
			throw new PasswordException(PasswordRequest.ErrorHttpProtocol, e
					.getMessage());
		} catch (IOException e) {
			throw new PasswordException(
					PasswordRequest.ErrorCommunicationServer, e.getMessage());
		}
		return result;
	}
	
    /**
     * Rotates letters by 13 within their case, so 'a' becomes 'n' and 'N' becomes 'A'. Digits and
     * other characters are unchanged, and applying it twice gives back the original character.
     */
    private static char transformChar(char original) {
		char temp = original;
		if (original >= 'a' && original <= 'm')
			temp += 13;
		else if (original >= 'n' && original <= 'z')
			temp -= 13;
		else if (original >= 'A' && original <= 'M')
			temp += 13;
		else if (original >= 'N' && original <= 'Z')
			temp -= 13;
			
		return temp;
	}
	/**
	 * Rewrites the buffer in place, one character at a time.
	 */
	private static void transformString(StringBuffer buffer) {
		char temp;
		
		for (int i = 0; i < buffer.length(); i++) {
			temp = transformChar(buffer.charAt(i));
			buffer.setCharAt(i, temp);
		}
		
		return;
	}
}

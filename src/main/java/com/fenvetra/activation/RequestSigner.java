/*
 * Builds a canonical query string from a parameter map and signs it with HMAC-SHA512, giving a
 * Base64 signature. buildParamQueryString sorts the keys, so the same parameters always give the
 * same string whatever the map's iteration order. getSignature then keys the MAC with the access
 * key's bytes. The signature is only reproducible if both sides sign that exact string. main signs
 * a sample parameter set and prints the result.
 */
package com.fenvetra.activation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class RequestSigner {

    public static void main(String[] args) {
	Map<String, String> params = new HashMap<String, String>();

	params.put("mathid", "XXXX-XXXXX-XXXXX");
	params.put("actkey", "XXXX-XXXX-XXXXXX");
	params.put("product", "Mathematica");
	params.put("version", "8.0.0");
	params.put("trial", "0");

	String paramQueryString = buildParamQueryString(params);
	System.out.println(getSignature(paramQueryString, "SHARED_SECRET_PLACEHOLDER"));
    }

    public static String buildParamQueryString(Map<String, String> params) {
	String queryString = null;
	StringBuilder sb = new StringBuilder();
	// Keys sort in natural String order, so the five sample keys come out as actkey, mathid,
	// product, trial, version.
	TreeMap<String, String> sortedParams = new TreeMap<String, String>(params);

	for (Map.Entry<String, String> entry : sortedParams.entrySet()) {
	    // Map keys are unique, so only the first sorted entry goes without a leading '&'; an empty
	    // map yields an empty string.
	    if (!entry.getKey().equals(sortedParams.firstKey())) {
		sb.append("&");
	    }

	    sb.append(entry.getKey());
	    sb.append("=");
	    try {
		// Only values are URL-encoded; keys are appended as they are.
		sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
	    } catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	    }
	}

	queryString = sb.toString();

	return queryString;
    }

    public static String getSignature(String queryString, String accessKey) {
	SecretKey key = new SecretKeySpec(accessKey.getBytes(),
		"HmacSHA512");

	byte[] digest = null;
	String sig = null;
	try {
	    Mac mac = Mac.getInstance("HmacSHA512");
	    mac.init(key);
	    digest = mac.doFinal(queryString.getBytes());
	    Base64 base64 = new Base64();
	    // A SHA-512 digest is 64 bytes, which encodes to 88 Base64 characters including the
	    // trailing padding.
	    sig = new String(base64.encode(digest));
	} catch (NoSuchAlgorithmException e) {
	    e.printStackTrace();
	} catch (InvalidKeyException e) {
	    e.printStackTrace();
	}

	return sig;
    }
}

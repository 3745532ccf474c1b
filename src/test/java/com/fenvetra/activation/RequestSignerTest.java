/*
 * Checks that request parameters come out sorted by key and form-encoded, and that the signature
 * equals a Base64 HMAC-SHA512 of the query computed here with the same key.
 */
package com.fenvetra.activation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class RequestSignerTest {

    @Test
    public void sortsKeysEncodesValuesAndSigns() throws Exception {
	Map<String, String> params = new HashMap<String, String>();
	params.put("trial", "0");
	params.put("actkey", "A B");
	String query = RequestSigner.buildParamQueryString(params);
	// The space becomes "+", and keys come out sorted whatever the HashMap order.
	assertEquals("actkey=A+B&trial=0", query);

	javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA512");
	mac.init(new javax.crypto.spec.SecretKeySpec("k".getBytes(), "HmacSHA512"));
	String expected = java.util.Base64.getEncoder().encodeToString(mac.doFinal(query.getBytes()));
	assertEquals(expected, RequestSigner.getSignature(query, "k"));
    }
}

/*
 * Supplies HTTP credentials to Commons HttpClient when a server or proxy asks for authentication.
 * For RFC 2617 schemes, a proxy challenge uses the username and password in ProxySettings when
 * both are set. Otherwise it asks the kernel over the J/Link StdLink to show a password dialog for
 * the URL and host. It then reads back either a {user, password} list or a symbol that it polls
 * until the symbol holds a list or $Canceled. A static per-host map stops the same pair from being
 * handed out twice in a row for a host.
 */
package com.fenvetra.paclet.client.net;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.KernelLink;
import com.fenvetra.jlink.StdLink;

import java.util.HashMap;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.CredentialsNotAvailableException;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.apache.commons.httpclient.auth.RFC2617Scheme;

public class WRICredentialsProvider implements CredentialsProvider {
	private ProxySettings proxySettings;
	private String url;

	/**
	 * Static, so it is shared by every provider. It is keyed by host alone, not port or proxy
	 * flag, and guarded by synchronizing on the map.
	 */
	private static HashMap proxyHostToCredentialsMap = new HashMap();
	
	/**
	 * @param proxySettings
	 * @param url - this is needed only for getting credentials entered by a Mathematica front end user
	 */
	public WRICredentialsProvider(ProxySettings proxySettings, String url) {
		this.proxySettings = proxySettings;
		this.url = url;
	}

	public Credentials getCredentials(AuthScheme scheme, String host, int port, boolean isProxy) 
	throws CredentialsNotAvailableException {
		// null means no credentials are offered for this challenge.
		Credentials result = null;
		if (scheme == null) {
			return null;
		} 
		if (scheme instanceof RFC2617Scheme) {
			if (isProxy && proxySettings.getProxyUsername() != null && proxySettings.getProxyPassword() != null) {
				result = new UsernamePasswordCredentials(proxySettings.getProxyUsername(), proxySettings.getProxyPassword());
			} else {
				KernelLink ml = StdLink.getLink();
				// Requesting a transaction and then locking the link keeps other threads from
				// interleaving packets on the shared kernel link during this exchange.
				StdLink.requestTransaction();
				synchronized(ml) {
					try {
						// Sends EvaluatePacket[passwordDialog[url, host, isProxy]]; newPacket()
						// after getExpr() discards whatever remains of the answer.
						ml.putFunction("EvaluatePacket", 1);
						ml.putFunction("PacletManager`Package`passwordDialog", 3);
						ml.put(this.url);
						ml.put(host);
						ml.put(isProxy);
						ml.endPacket();
						ml.waitForAnswer();
						Expr res = ml.getExpr();
						ml.newPacket();
						if (res.listQ()) {
							String uname = res.part(1).asString();
							String pwd = res.part(2).asString();
							// An empty name or password leaves result null.
							if (uname.length() == 0 || pwd.length() == 0) {
								// just leave result as null
							} else {
								result = new UsernamePasswordCredentials(uname, pwd);							
							}
						} else if (res.symbolQ()) {
							// Any symbol other than Null names a variable that the dialog sets
							// later. The loop re-evaluates it every 200 ms and exits only on a
							// list or $Canceled.
							String resultSymbol = res.asString();
							if (resultSymbol.equals("Null")) {
								throw new CredentialsNotAvailableException("No credentials provided by Mathematica user");
							}
							boolean finished = false;
							while (!finished) {
								try {Thread.sleep(200);} catch (InterruptedException ee) {}
								ml.evaluate(resultSymbol);
								ml.waitForAnswer();
								res = ml.getExpr();
								if (res.listQ()) {
									result = new UsernamePasswordCredentials(res.part(1).asString(),res.part(2).asString());
									finished = true;
								} else if (res.asString().equals("$Canceled")) {
									finished = true;
								}
							}
						}
					} catch (Exception e) {
						// Any exception in the exchange clears the link's error state and drops
						// the pending packet, leaving result null.
						ml.clearError();
						ml.newPacket();
					}
				}
			}
		} else {
			throw new CredentialsNotAvailableException("Unsupported proxy authentication scheme: " + scheme.getSchemeName());
		}

		if (result != null) {
			synchronized(proxyHostToCredentialsMap) {
				UsernamePasswordCredentials prevCred = (UsernamePasswordCredentials)proxyHostToCredentialsMap.get(host);
				// UsernamePasswordCredentials compare by user and password. If the pair just
				// entered for a host equals the last pair stored for it, null is returned;
				// otherwise the new pair replaces the stored one.
				if (prevCred != null && prevCred.equals(result)) {
					result = null;
				} else {
					proxyHostToCredentialsMap.put(host, result);
				}
			}
		}
		return result;
	}
}

package com.fenvetra.activation.client;

/**
 * A common interface which allows for multiple implementations
 * 
 */
public interface PasswordService {
	/**
	 * Returns the server's result for one activation; failures raise PasswordException.
	 */
	public PasswordRequest genPasswd(String mathID,String activationKey,
									 String productName,String version,
									 boolean trialUse) 
									 throws PasswordException;
}

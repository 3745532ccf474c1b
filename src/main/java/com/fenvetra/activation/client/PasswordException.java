package com.fenvetra.activation.client;

import com.fenvetra.jlink.MathLink;
import com.fenvetra.jlink.MathLinkException;

/*
 * Exception class for password service errors, is actually 
 * class for encapsulated PasswordRequests it will eventually 
 * get put down the link.  Original Throwable can be retrieved by getCause()
 */

public class PasswordException extends Exception {

        private static final long serialVersionUID = 4324687727065999463L;
        PasswordRequest request = null;
        
	public PasswordException (PasswordRequest r) {
	    super();
	    request = r;
	}
	
        /**
         * Builds an error result whose message replaces the default "Error".
         */
        public PasswordException (int errCode,String message) {
            super();
            request = new PasswordRequest();
            request.setToError(errCode);
            request.message = message;
        }
	
	/**
	 * Leaves request null, so putToLink needs one of the other constructors.
	 */
	public PasswordException(Throwable cause) {
		super(cause);
	}
	
	public void putToLink(MathLink mlink) throws MathLinkException {
            request.putToLink(mlink);
	}
	
}

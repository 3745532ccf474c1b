/*
 * Requests one password from a development service using sample identifiers through
 * PasswordServiceImpl, then prints the password field.
 */
package com.fenvetra.activation.client;

public class PasswordServiceTest {

    public static void main(String[] args) {

	    PasswordRequest result = new PasswordRequest();
		PasswordService service = new PasswordServiceImpl("http://licensing-devel.example/services/password");

		try {
			result = service.genPasswd("XXXX-XXXXX-XXXXX",
									   "XXXX-XXXX-XXXXXX",
									   "Mathematica",
									   "8.0.0",
									   true);
		} catch (PasswordException e) {
			// Only the cause is printed. A PasswordException built from an error code has no
			// cause, so nothing is printed for it.
			Throwable t = e.getCause();
			if (t != null) {
				t.printStackTrace();
			}
		} catch(Exception e) { // as a last resort
			e.printStackTrace();
		}
		
		System.out.println("Password is: " + result.password);
	}
}

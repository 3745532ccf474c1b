package com.fenvetra.activation.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/* This class is merely a shell class that simply calls the binary
 * use this class for testing your code.
 */

public class PasswordServiceCommandLineImpl implements PasswordService {
	
	private String genPasswdBinary;
	
	/**
	 * The parts are joined as given, so location must end with its own separator.
	 */
	public PasswordServiceCommandLineImpl(String location, String binaryName) {
		// first constructor takes location and binary name separately 
		genPasswdBinary = location + binaryName;
	}
	
	public PasswordServiceCommandLineImpl(String locationAndBinaryName) {
		// second constructor assumes full path, including binary name
		genPasswdBinary = locationAndBinaryName;
	}
	
	public PasswordRequest genPasswd(String mathID, String activationKey,
									 String productName, String version,
									 boolean trialUse) 
									 throws PasswordException {
		PasswordRequest retVal = new PasswordRequest();
		
		// Only mathID and activationKey come from the caller. Product, version and trial are not
		// passed, and the other arguments are fixed.
		String[] cmdarray = new String[]{
				genPasswdBinary, "seed", "generichost", mathID, activationKey, "0", "0", "0"};
				
		Process genPwdBinary = null;
		try {
			genPwdBinary = Runtime.getRuntime().exec(cmdarray);
			
			BufferedReader in = new BufferedReader(new InputStreamReader(genPwdBinary.getInputStream()));
			String inputLine;
			// the last line printed by the binary is the password
			while ((inputLine = in.readLine()) != null)
				retVal.password = inputLine;
			// Only password is set, so resultcode stays 503 and resulttype stays null, and
			// isValid() returns false.
			in.close();
				
		} catch (IOException e) {
			throw new PasswordException(e);
		} finally {
			// destroy also closes the process's streams, on the error path too
			if (genPwdBinary != null) genPwdBinary.destroy();
		}
								 	
		return retVal;
	}
}

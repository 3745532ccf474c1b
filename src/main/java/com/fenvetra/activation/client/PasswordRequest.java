/*
 * Carries the outcome of one password request, filled either by the XML parser from a service
 * reply or by setToError, and writes it back over MathLink. resultcode starts at
 * ErrorCommunicationServer, so a request that nothing fills in reports 503. putToLink always sends
 * the same 8-element List, with null strings sent as empty strings and booleans sent as the
 * strings True and False.
 */
package com.fenvetra.activation.client;

import com.fenvetra.jlink.MathLink;
import com.fenvetra.jlink.MathLinkException;

/* 
 *  Password request;
 *  input is: actkey,mathid,productname,version,trial
 *  output is: passwdstring, extra info
 */

public class PasswordRequest { 
   /**
    * Error codes 502 to 510 name component and service failures.
    */
   public static final int ErrorCommunicationComponent = 502;
   public static final int ErrorCommunicationServer = 503;
   public static final int ErrorUnknownIpAddress = 504;
   public static final int ErrorServerUnavailable = 505;
   public static final int ErrorAuthorization = 506;
   public static final int ErrorHttpProtocol = 507;
   public static final int ErrorResponse = 508;
   public static final int ErrorRuntime = 509;
   public static final int ErrorException = 510;
   /**
    * ErrorHttp is a base value that the HTTP client adds to an unmapped status code, so status 500
    * becomes 2500.
    */
   public static final int ErrorHttp = 2000;
   
   public String password = null;
   public String resulttype = null;
   public int resultcode = ErrorCommunicationServer;
   public String message = null;
   public String userName = null;
   public String orgName = null;
   public boolean registered = false;
   public boolean temporary = false;
   
   /**
    * Returns false when resulttype is missing, when a Success result has no password, when the
    * code is 0, or when the message is missing.
    */
   public boolean isValid() {
      if (resulttype == null) return false;
      if (resulttype.equals("Success") && password == null) return false;
      if (resultcode == 0) return false;
      if (message == null) return false;
      return true;
   }
   /**
    * Sets message to "Error" but leaves resulttype untouched, so isValid still fails for an error
    * result unless resulttype was set elsewhere.
    */
   public void setToError(int errCode) {
      resultcode = errCode;
      message = "Error";
   }
   
   public void putToLink(MathLink mlink) throws MathLinkException {     
        // The count 8 must match the number of put calls below. The order is code, user name,
        // organization, registered, temporary, password, resulttype, message.
        mlink.putFunction("List",8);
       
        mlink.put(resultcode);
        
        if (userName == null)
           mlink.put("");
        else
           mlink.put(userName);
        
        if (orgName == null)
           mlink.put("");
        else
           mlink.put(orgName);

        // Flags go out as strings rather than booleans, the same form Main reads for the trial
        // flag.
        if (registered)
           mlink.put("True");
        else
           mlink.put("False");
            
        if (temporary)
           mlink.put("True");
        else
           mlink.put("False");
            
        if (password == null)
           mlink.put("");
        else
           mlink.put(password);

        if (resulttype == null)
           mlink.put("");
        else
           mlink.put(resulttype);
        
        if (message == null)
           mlink.put("");
        else
           mlink.put(message);
   }
}

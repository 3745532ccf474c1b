package com.fenvetra.activation.client;

import com.fenvetra.jlink.MathLink;
import com.fenvetra.jlink.MathLinkException;
import com.fenvetra.jlink.MathLinkFactory;
import com.fenvetra.paclet.client.PacletManager;
import com.fenvetra.paclet.client.net.ProxySettings;

/** MathLink service loop for the Password Service.
  *
  */
public class Main {
   private static MathLink ml;
   private static String hardCodedURL = "https://licensing.example/services/1.0/password";
	
   public static void main(String[] args) {
		
      try{
         // If creating or connecting the link fails, any link that was made is closed and the
         // program exits without serving.
         ml = MathLinkFactory.createMathLink(args);
         ml.connect();
         /* install termination handler */
         ml.addMessageHandler(Main.class, null, "terminateMsgHandler");
      } catch (MathLinkException e) {
         if(ml != null) ml.close();
         return;
      }
		
      /* the service loop */
      int pkt;
      try {
         // Each request is a List whose first element is an integer selector.
         while( ml.error() == 0 ){
            // pkt counts the List arguments including the selector, so doPassword gets the number
            // of arguments still to read.
            pkt = ml.checkFunction("List");
            /* shutdown if there's an interrupt of the Mathematica or Mathlink side */
		    switch( ml.getInteger() ){
	           /* keyed on the marker which the immediate function packes onto the stack */
	        case 1:
	           // Each request writes exactly one result before the flush: either the
	           // PasswordRequest or the error request carried by the PasswordException.
	           PasswordRequest theResult = null;
	           try{
	              theResult = doPassword(pkt-1, ml);
	              theResult.putToLink(ml);
	           } catch (PasswordException e) {
	              e.putToLink(ml);
	           }
	           ml.flush();
	                        
	           /* enter the background, wait a bit, in case they want to interupt "soon" */
	           try{
	              Thread.sleep(20);
	           } catch(InterruptedException e){
	              // don't do anything for an interupt as we will assume you really wanted to interupt
	           }
	           break;
		   	        	
	            /* user wishes to terminate the service loop */
	        case 2:
	           return;
	            /* unknown request, stop the service loop */
	        default:
	           return;
	        }

	   }	
       } catch(MathLinkException e){
          // Codes 11 and 1 end the service without a stack trace. Any MathLinkException ends the
          // loop.
          if( e.getErrCode() != 11 && e.getErrCode() != 1 ){
             e.printStackTrace();
	      }
	  return;
       } catch(Throwable e){
          e.printStackTrace();
          return;
       } finally {
          // Runs on every exit, including the returns in cases 2 and default.
          ml.close();
       }
   }
   
   /**
    * Registered by name in main(); the link calls it for each message from the kernel. The
    * terminate message closes the link, so the service loop's next link call fails with code 11
    * and main() returns.
    */
   public static void terminateMsgHandler(int msg, int arg) {
      if (msg == MathLink.TERMINATEMESSAGE && ml != null)
         ml.close();
   }

   /**
    * Needs exactly 12 strings in this order: unused, proxy transaction string, unused, mathid,
    * key, product, version, trial flag, and four secret parts. Any other count reads and
    * drops them and returns ErrorCommunicationComponent.
    */
   private static PasswordRequest doPassword(int N, MathLink mlink) throws MathLinkException, PasswordException {
      PasswordRequest theResult = new PasswordRequest();
      String tmpString = null;
      int count = N;
		
      if (count == 12) {
         tmpString = mlink.getString();
         String transString = mlink.getString();
	     tmpString = mlink.getString();
         String mathid = mlink.getString();
         String activationKey = mlink.getString();
         String prodName = mlink.getString();
         String version = mlink.getString();
         // Only the exact string "True" means trial use.
         boolean bTrialUse = "True".equals(mlink.getString());

         String transa = mlink.getString();
         String transb = mlink.getString();
         String transc = mlink.getString();
         String transd = mlink.getString();
		   	
		   String requestURL = null;
		   try {
		      // When the variable is set, it overrides the built-in URL.
		      requestURL = System.getenv("MATHEMATICA_ACTIVATIONURL");
		   } catch (Exception e) {
		   }
		   if (requestURL == null)
		      requestURL = hardCodedURL;
		   	
		   // testing code, if key is in a format 1234-1234-EEE123 we return error 123.
		   if (activationKey.matches("1234-1234-EEE\\d\\d\\d") && activationKey.length() == 16) {
		      // For example, "1234-1234-EEE042" gives error code 42.
		      int errCode = Integer.parseInt(activationKey.substring(13));
		      theResult.setToError(errCode);
				
		      return theResult;
		   }
		   //---- end of testing code	
			
		   String applicationName = "ActivationClient/0.9";		   
		   // A URL containing "activationtestingservice" accepts only keys starting "1234-1234-".
		   // Any other key returns the default result (code 503, no password) without a request.
		   boolean fTestingService = requestURL.matches(".*activationtestingservice.*") && !(activationKey.startsWith("1234-1234-"));
			
		   if (fTestingService) {
		      // don't allow real keys on the test server
		      return theResult;
		   }
			
		   ProxySettings proxySettings = null;
	           proxySettings = PacletManager.getProxySettings(version,transString);
		   
		   PasswordService service = new PasswordServiceHttpClientImpl(
                                                                               requestURL,
                                                                               transform(transa, transb, transc, transd),
                                                                               proxySettings);
		   theResult = service.genPasswd(mathid,activationKey,prodName,version,bTrialUse);
      } else {
         for (int i = 0; i < count; i++)
            mlink.getExpr();
         theResult.setToError(PasswordRequest.ErrorCommunicationComponent);
      }
      return theResult;
   }
   /**
    * Order matters: c reversed, then a, then d reversed, then b. For example, a="ab", b="cd",
    * c="ef", d="gh" gives "feabhgcd".
    */
   private static String transform(String transa, String transb, String transc, String transd) { 
		
      String temp = new String();
      StringBuffer buffer = new StringBuffer(transc);
      buffer.reverse();
      temp += buffer.toString();
      buffer = new StringBuffer(transa); 
      temp += buffer.toString();
      buffer = new StringBuffer(transd);
      buffer.reverse();
      temp += buffer.toString();
      buffer = new StringBuffer(transb); 
      temp += buffer.toString();
         
      return temp;
   }
}

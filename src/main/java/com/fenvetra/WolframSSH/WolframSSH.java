/*
 * Turns command-line arguments, or interactive prompts when there are none, into a
 * CommandLineData, then starts one SSH thread per user@host[:port] target and waits for them all.
 * processArguments first takes leading options (exception output, key file, default user, local
 * and remote port-forwarding rules). It then reads the next argument as a comma-separated target
 * list and joins everything after it into one command string shared by every connection. main
 * passes the shared rule arrays to each SSHThread.CreateNewSSHThread call and joins the threads.
 * It then optionally reports the exceptions the handler collected and exits with the handler's
 * exit code; an exception thrown while parsing or starting ends the process with -1.
 */
package com.fenvetra.WolframSSH;

import com.fenvetra.Common.MathSSHExceptionHandler;
import com.fenvetra.Common.QueryUser;
import com.fenvetra.Common.SSHThread;

import java.util.ResourceBundle;

public class WolframSSH {

    /**
     * Prints the product name and version read from the com/fenvetra/MathSSH resource bundle, then
     * a one-line usage string.
     */
    public static void printHelp()
    {
        System.out.println(ResourceBundle.getBundle("com/fenvetra/MathSSH").getString("Mathematica_SSH")+" "+ResourceBundle.getBundle("com/fenvetra/MathSSH").getString("Version"));
        System.out.println("java WolframSSH user@remotehost command ");
    }

    /**
     * Options must come before the target list, because the first argument that matches no option
     * stops option scanning and is taken as the targets. Number parsing failures reach the caller
     * as NumberFormatException.
     */
    public static void processArguments(String[] args,CommandLineData data)
        throws Throwable {
        int argc = args.length;
        int commandpos = 1;
        // Next free slot in the shared forwarding-rule arrays; -lpr and -rpr both advance it, so
        // local and remote rules are stored in the order they are given.
        int rulesindex = 0;
        QueryUser queries = QueryUser.getQueryUser();

        if (argc != 0) {
            int i = 0;

            // The rule arrays are fixed at 25 slots, so at most 25 rules fit across all -lpr and
            // -rpr lists together; unused slots keep null, 0 and false.
            data.localForwardingRule = new boolean[25];
            data.localHostPortRule = new int[25];
            data.localHostRule = new String[25];
            data.remoteHostPortRule = new int[25];
            data.remoteHostRule = new String[25];

            for(i = 0; i < argc; i++ ) {
                if (args[i].equalsIgnoreCase("-de") || args[i].equalsIgnoreCase("--de")) {
                    data.outputExceptions = true;
                    continue;
                }

                if (args[i].equalsIgnoreCase("-keyfile") ||
                    args[i].equalsIgnoreCase("--keyfile")) {
                    // The value is the next argument, and the i++ skips it so it is not examined
                    // again as an option.
                    data.keyfile = args[i+1];
                    i++; // skip next one, we know what it is ...
                    continue;
                }

                if (args[i].equalsIgnoreCase("-user")) {
                    data.defaultUser = args[i+1];
                    i++; // skip next argument, should be user
                    continue;
                }

                if (args[i].equalsIgnoreCase("-localportrule") || args[i].equalsIgnoreCase("-lpr")) {
                    String[] rules = args[i+1].split(",");
                    for(int r = 0; r < rules.length; r++) {
                        String[] rule = rules[r].split(":");
                        switch (rule.length) {
                        case 3:
                            data.localHostRule[rulesindex] = "127.0.0.1";
                            data.localHostPortRule[rulesindex] = Integer.parseInt(rule[0]);
                            data.remoteHostRule[rulesindex] = rule[1];
                            data.remoteHostPortRule[rulesindex] = Integer.parseInt(rule[2]);
                            // true marks this slot as a local forward; the -rpr branch fills the
                            // same fields but stores false.
                            data.localForwardingRule[rulesindex] = true;
                            rulesindex++;
                            break;
                        case 4:
                            data.localHostRule[rulesindex] = rule[0];
                            data.localHostPortRule[rulesindex] = Integer.parseInt(rule[1]);
                            data.remoteHostRule[rulesindex] = rule[2];
                            data.remoteHostPortRule[rulesindex] = Integer.parseInt(rule[3]);
                            data.localForwardingRule[rulesindex] = true;
                            rulesindex++;
                            break;
                        default:
                            break;
                        }
                    }
                    i++; // skip the rule list
                    continue;
                }

                // Uses the same rule syntax as -lpr and stores into the same arrays, with
                // localForwardingRule false to mark a remote forward.
                if (args[i].equalsIgnoreCase("-remoteportrule") || args[i].equalsIgnoreCase("-rpr")) {
                    String[] rules = args[i+1].split(",");
                    for(int r = 0; r < rules.length; r++) {
                        String[] rule = rules[r].split(":");
                        switch (rule.length) {
                        case 3:
                            data.localHostRule[rulesindex] = "127.0.0.1";
                            data.localHostPortRule[rulesindex] = Integer.parseInt(rule[0]);
                            data.remoteHostRule[rulesindex] = rule[1];
                            data.remoteHostPortRule[rulesindex] = Integer.parseInt(rule[2]);
                            data.localForwardingRule[rulesindex] = false;
                            rulesindex++;
                            break;
                        case 4:
                            data.localHostRule[rulesindex] = rule[0];
                            data.localHostPortRule[rulesindex] = Integer.parseInt(rule[1]);
                            data.remoteHostRule[rulesindex] = rule[2];
                            data.remoteHostPortRule[rulesindex] = Integer.parseInt(rule[3]);
                            data.localForwardingRule[rulesindex] = false;
                            rulesindex++;
                            break;
                        default:
                            break;
                        }
                    }
                    i++; // skip the rule list
                    continue;
                }

                // default case
                break;
            }

            // i now points at the first argument that is not an option; if the options used up
            // every argument, or that argument is empty, help is printed and the process exits
            // with -1.
            if (i < argc && !args[i].equals("")) {
                int j = 0;
                boolean foundmore = true;
                // one connection per comma-separated entry
                while (foundmore == true) {
                    // Counts commas to size the per-connection arrays: numConnections starts at 1
                    // and gains one per comma, so me@a:2222,b gives 2.
                    j = args[i].indexOf(',', j);
                    if (j != -1) {
                        data.numConnections++;
                        j++;
                    } else {
                        foundmore = false;
                    }
                }

                data.user = new String[data.numConnections];
                data.host = new String[data.numConnections];
                data.remotePort = new int[data.numConnections];
                data.command = new String[data.numConnections];

                int arraycount = 0;

                j = 0;
                // Handles the target list one entry at a time; for me@a:2222,b the first pass
                // gives user me, host a, port 2222, and the second gives defaultUser, host b, port
                // 22.
                while (j < args[i].length()) {
                    String hostuser;
                    int atsign = 0,
                        colon = 0,
                        nextjarg = 0;

                    // hostuser is everything from j to the next , or the end of the string
                    nextjarg = args[i].indexOf(',', j);
                    if (nextjarg == -1) {
                        hostuser = args[i].substring(j);
                    } else {
                        hostuser = args[i].substring(j, nextjarg);
                    }

                    // now split hostuser at the @ (if there is one), and at the :
                    atsign = hostuser.indexOf('@');
                    colon = hostuser.indexOf(':');

                    if (atsign != -1) {
                        data.user[arraycount] = hostuser.substring(0, atsign);
                        // Moves atsign past the @ so it becomes the host's start index; without an
                        // @ the host starts at 0 and the -user value, or an empty string, is used.
                        atsign += 1;
                    } else {
                        atsign = 0;
                        data.user[arraycount] = data.defaultUser;
                    }

                    // The colon is searched only within this entry, so the port applies to this
                    // target alone; with no colon, the standard SSH port 22 is used.
                    if (colon != -1) {
                        data.host[arraycount] = hostuser.substring(atsign, colon);
                        data.remotePort[arraycount] = Integer.parseInt(hostuser.substring(colon + 1));
                    } else {
                        data.host[arraycount] = hostuser.substring(atsign);
                        data.remotePort[arraycount] = 22;
                    }

                    // record the position of the start of the next string
                    if (nextjarg != -1) j = nextjarg + 1;
                    else j = args[i].length();

                    arraycount++;
                }
            } else {
                printHelp();
                System.exit(-1);
            }
            // Everything after the target list becomes one command string, stored only in
            // command[0] and ending in a space; the argument right after -LinkName is wrapped in
            // double quotes, so math -LinkName x y becomes math -LinkName "x" y.
            commandpos = i + 1;
            // The command must start empty, because += on a null element would prepend the text
            // null.
            data.command[0] = "";
            for (i = commandpos; i < argc; i++) {
                if (args[i - 1].equalsIgnoreCase("-LinkName")) {
                    data.command[0] += '"' + args[i] + '"' + " ";
                } else data.command[0] += args[i] + " ";
            }
        } else {
            String login;
            // With no arguments, the target, command and key file are prompted for in turn; only
            // one connection is made and no forwarding rules are set, so the rule arrays stay
            // null.
            login = queries.AskFor(ResourceBundle.getBundle("com/fenvetra/MathSSH").getString("Login:"), "user@host", false);
            // An empty login, or one without @, ends the process with -1; an empty command below
            // ends it with -3.
            if (login.length() == 0 || login.indexOf("@") == -1) {
                System.exit(-1);
            }

            data.user = new String[1];
            data.host = new String[1];
            data.command = new String[1];
            data.remotePort = new int[1];
            data.numConnections = 1;

            // The user is the text before the first @, and the host runs to the first colon if
            // there is one: me@h:2200 gives host h and port 2200.
            data.user[0] = login.substring(0, login.indexOf('@'));
            // see if the user added a port
            if (login.indexOf(':') != -1) {
                data.host[0] = login.substring(login.indexOf('@') + 1, login.indexOf(':'));
                data.remotePort[0] = Integer.parseInt(login.substring(login.indexOf(':') + 1));
            } else {
                data.host[0] = login.substring(login.indexOf('@') + 1);
                data.remotePort[0] = 22;
            }

            data.command[0] = queries.AskFor(ResourceBundle.getBundle("com/fenvetra/MathSSH").getString("Command_to_Execute:"), "math", false);
            if (data.command[0].length() == 0) {
                System.exit(-3);
            }

            data.keyfile = queries.AskFor(ResourceBundle.getBundle("com/fenvetra/MathSSH").getString("Path_to_Key_File:"), "", false);
        }
    }

    /**
     * Joins each of the first numConnections threads in order and clears a slot after its join
     * completes; a thread that has already finished is left in place, an interrupted join is
     * ignored and the loop moves on, and the result is always true.
     */
    public static boolean waitForThreadsToFinish(Thread[] threads,int numConnections)
    {
    	for(int i =0;i<numConnections;i++){
    		if(threads[i].isAlive()){
    			try{
    				threads[i].join();
    				threads[i] = null;
    			}
    			catch(InterruptedException ex) {       		
                }

    			
    		}
    	}
    	return true;
    	
    }

    /**
     * Every path ends in System.exit: with the exception handler's exit code when the run
     * completes, or with -1 when parsing or thread creation throws.
     */
    public static void main (String[] args)
    {
        CommandLineData data = new CommandLineData();
        Thread[] threads;
        
        try {
            processArguments(args,data);

            // Obtained after parsing, so a parse failure goes straight to the catch blocks; its
            // count, exceptions and exit code are read only after the threads finish.
            MathSSHExceptionHandler exceptions = MathSSHExceptionHandler.getExceptionHandler(100);

            threads = new Thread[data.numConnections];
            for(int i =0;i<data.numConnections;i++){
                // Every connection gets the same command, key file and full rule arrays; only
                // user, host and port vary by index.
                threads[i] = SSHThread.CreateNewSSHThread(data.user[i],data.host[i],data.remotePort[i],data.command[0],true,data.keyfile,data.localForwardingRule,data.localHostRule,data.localHostPortRule,data.remoteHostRule,data.remoteHostPortRule);
            }
            
            //Let the thread start up
            Thread.sleep(1000);
           
            // Blocks until the started threads end, so exceptions are counted only after all
            // connections have finished.
            waitForThreadsToFinish(threads,data.numConnections);
            
            if (exceptions.GetNumberOfExceptions() > 0) {
            	// Collected exceptions, each followed by its stack trace, are printed only when
            	// -de was given; the exit code is the same either way.
            	if(data.outputExceptions){
	            	QueryUser queries = QueryUser.getQueryUser();	            	
	            	for (int i = 0; i < exceptions.GetNumberOfExceptions(); i++) {
	            		queries.ReportStatus(exceptions.GetException(i).toString());
	            		queries.ReportStatus(exceptions.GetExceptionStackTrace(i));
	            	}
            	}
            }
            // we're done ... return the error or the success
            System.exit(exceptions.GetExitCode());
        } catch (Exception ex) {
            // there was a problem with the arguments or we couldn't connect...
        	if (data.outputExceptions) {
        		QueryUser queries = QueryUser.getQueryUser();
        		queries.ReportStatus(ex.toString());
        		String toreport = "";
        
        		StackTraceElement[] tempstack = ex.getStackTrace();
        		// Lists frames from the outermost caller down to the throwing method, the reverse
        		// of getStackTrace order.
        		for (int i = tempstack.length - 1; i >= 0; i--) {
        			toreport += tempstack[i].toString() + "\n";
        		}
        		queries.ReportStatus(toreport);
        	}
        	System.exit(-1);
        }
        catch(Throwable ex){
        	// Handles throwables the Exception clause does not catch, such as Errors, reporting
        	// them the same way and exiting with -1.
        	if (data.outputExceptions) {
        		QueryUser queries = QueryUser.getQueryUser();
        		queries.ReportStatus(ex.toString());
        		String toreport = "";
        
        		StackTraceElement[] tempstack = ex.getStackTrace();
        		for (int i = tempstack.length - 1; i >= 0; i--) {
        			toreport += tempstack[i].toString() + "\n";
        		}
        		queries.ReportStatus(toreport);
        	}
        	System.exit(-1);
        }
    }
}

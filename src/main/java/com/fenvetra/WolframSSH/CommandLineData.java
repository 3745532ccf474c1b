/*
 * Holds the parsed command-line settings that WolframSSH.processArguments fills and main reads;
 * per-connection arrays are sized by numConnections, and the five forwarding-rule arrays are
 * parallel, indexed together.
 */
package com.fenvetra.WolframSSH;

class CommandLineData {
    String[] user;
    String[] host;
    String[] command;
    String password = "";       // password (optional)
    String keyfile = "";        // private key file (optional)
    String[] localHostRule;
    String[] remoteHostRule;
    int[] localHostPortRule;
    int[] remoteHostPortRule;
    boolean[] localForwardingRule;
    int[] remotePort;
    String defaultUser = "";
    String sshKnownHostsFile = "";
    boolean outputExceptions = false;
    int numConnections = 1;

    public CommandLineData()
    {
    }

}

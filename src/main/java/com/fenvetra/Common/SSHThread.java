/*
 * Runs one remote command per host on its own thread using JSch. The factory fills the fields; run
 * then connects, applies the forwarding rules, starts the exec channel and polls until it closes.
 * Afterwards it records the remote exit status, or on any failure the exception with code -2, in
 * the shared handler. The thread is also JSch's UserInfo, so password and passphrase prompts go
 * through the shared console reader, and their answers are kept in fields for JSch to read back.
 */
package com.fenvetra.Common;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

/**
 * One thread per host: connects, logs in with the key file or a password asked through
 * QueryUser, sets up the port forwardings, runs the command with its output and error streams
 * copied to ours, and records the exit status and any exception in the MathSSHExceptionHandler.
 */
public class SSHThread extends Thread implements UserInfo {

    private String user;
    private String host;
    private int port;
    private String command;
    private String keyfile;
    private boolean[] localForwardingRule;
    private String[] localHostRule;
    private int[] localHostPortRule;
    private String[] remoteHostRule;
    private int[] remoteHostPortRule;
    /**
     * Filled by the prompt methods below and handed to JSch by the getters; null until a prompt
     * has run.
     */
    private String password = null;
    private String passphrase = null;

    /**
     * The rule arrays share one index and end at the first null localHostRule (they may be
     * null). A local rule listens on localHost:localPort here and connects to
     * remoteHost:remotePort from the server; a remote rule listens on remoteHost:remotePort on
     * the server and connects to localHost:localPort from here. With start false the thread is
     * returned unstarted.
     */
    public static Thread CreateNewSSHThread(String user, String host, int port, String command, boolean start,
                                            String keyfile, boolean[] localForwardingRule, String[] localHostRule,
                                            int[] localHostPortRule, String[] remoteHostRule, int[] remoteHostPortRule)
    {
        SSHThread thread = new SSHThread();
        thread.user = user;
        thread.host = host;
        thread.port = port;
        thread.command = command;
        thread.keyfile = keyfile;
        thread.localForwardingRule = localForwardingRule;
        thread.localHostRule = localHostRule;
        thread.localHostPortRule = localHostPortRule;
        thread.remoteHostRule = remoteHostRule;
        thread.remoteHostPortRule = remoteHostPortRule;
        if (start) thread.start();
        return thread;
    }

    public void run()
    {
        // The first call in the process fixes the limit, so 100 applies only if no other caller
        // got the handler earlier.
        MathSSHExceptionHandler exceptions = MathSSHExceptionHandler.getExceptionHandler(100);
        Session session = null;
        try {
            JSch jsch = new JSch();
            // With a null or empty key file no identity is added, and JSch can log in only through
            // the UserInfo prompts.
            if (keyfile != null && keyfile.length() > 0) {
                jsch.addIdentity(keyfile);
            }
            session = jsch.getSession(user, host, port);
            // No known hosts file is handed on, so host keys are not checked.
            session.setConfig("StrictHostKeyChecking", "no");
            session.setUserInfo(this);
            // Forwardings and the exec channel need a connected session, hence this order.
            session.connect();

            // Stops at the array's end or at the first null host. The other arrays use the same i,
            // so they must be at least as long as the rules used; for example, localHostRule {"a",
            // null, "b"} applies only rule 0.
            for (int i = 0; localHostRule != null && i < localHostRule.length && localHostRule[i] != null; i++) {
                if (localForwardingRule[i]) {
                    session.setPortForwardingL(localHostRule[i], localHostPortRule[i], remoteHostRule[i], remoteHostPortRule[i]);
                } else {
                    session.setPortForwardingR(remoteHostRule[i], remoteHostPortRule[i], localHostRule[i], localHostPortRule[i]);
                }
            }

            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(command);
            // No input goes to the remote command. The true flags keep our System.out and
            // System.err open after the channel finishes.
            channel.setInputStream(null);
            channel.setOutputStream(System.out, true);
            channel.setErrStream(System.err, true);
            channel.connect();
            // Polls every 100 ms, because the exit status is only valid once the channel has
            // closed.
            while (!channel.isClosed()) {
                Thread.sleep(100);
            }
            // Only the first non-zero status in the process survives, so with several hosts the
            // exit code is that of the earliest failure recorded.
            exceptions.SetExitCode(channel.getExitStatus());
        } catch (Throwable ex) {
            // Any failure counts as a failed connection with code -2, including an interruption
            // during the poll, even if the command had already started.
            exceptions.AddException(ex, MathSSHExceptionHandler.CONNECTION_FAILED);
        } finally {
            // Runs on both success and failure, so no session stays open after the thread ends.
            if (session != null) session.disconnect();
        }
    }

    // UserInfo: JSch asks here for the password (when no key file logs in) and the key's passphrase.

    public String getPassword()
    {
        return password;
    }

    public String getPassphrase()
    {
        return passphrase;
    }

    /** An empty answer gives up this way of logging in. */
    public boolean promptPassword(String message)
    {
        // The message gets a colon, and on a console the answer is not echoed.
        password = QueryUser.getQueryUser().AskFor(message + ":", "", true);
        return password.length() > 0;
    }

    public boolean promptPassphrase(String message)
    {
        passphrase = QueryUser.getQueryUser().AskFor(message + ":", "", true);
        return passphrase.length() > 0;
    }

    public boolean promptYesNo(String message)
    {
        return false;
    }

    public void showMessage(String message)
    {
        QueryUser.getQueryUser().ReportStatus(message);
    }
}

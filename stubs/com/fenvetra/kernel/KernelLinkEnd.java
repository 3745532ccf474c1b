/*
 * Stand-in for the kernel's end of the link that Java code loaded by the kernel reaches through
 * StdLink.getLink(). It prints every packet that arrives and answers each with a ReturnPacket:
 * passwordDialog gets {user, password} when the kernel stand-in was started with them, else
 * Null; every other call (docLinkCallback, doProgressPage, errorDialog, ...) gets Null.
 */
package com.fenvetra.kernel;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.KernelLink;
import com.fenvetra.jlink.MathLinkException;
import com.fenvetra.jlink.MathLinkFactory;
import com.fenvetra.jlink.StdLink;

import java.io.PrintStream;

public class KernelLinkEnd implements Runnable {

    private KernelLink kernel;
    private PrintStream out;
    private String user;
    private String password;

    private KernelLinkEnd(KernelLink kernel, PrintStream out, String user, String password) {
        this.kernel = kernel;
        this.out = out;
        this.user = user;
        this.password = password;
    }

    /**
     * Makes a pair of loopback links, installs the Java end as StdLink.getLink() and serves the
     * kernel end on a daemon thread.
     */
    public static void install(PrintStream out, String user, String password) throws MathLinkException {
        KernelLink kernel = MathLinkFactory.createMathLink(new String[] {"-linkmode", "listen"});
        KernelLink java = MathLinkFactory.createMathLink(
            new String[] {"-linkmode", "connect", "-linkname", kernel.getLinkName()});
        kernel.connect();
        java.connect();
        StdLink.setLink(java);
        Thread t = new Thread(new KernelLinkEnd(kernel, out, user, password), "KernelLinkEnd");
        t.setDaemon(true);
        t.start();
    }

    public void run() {
        while (true) {
            Expr packet;
            try {
                packet = kernel.getExpr();
            }
            catch (MathLinkException e) {
                return;
            }
            out.println(packet);
            Expr call = packet;
            if (call.head().toString().equals("EvaluatePacket") && call.length() == 1) {
                call = call.part(1);
            }
            Expr answer = new Expr(Expr.SYMBOL, "Null");
            if (call.head().toString().equals("PacletManager`Package`passwordDialog") && user != null && password != null) {
                answer = new Expr(Expr.SYM_LIST, new Expr[] {new Expr(user), new Expr(password)});
            }
            try {
                kernel.putFunction("ReturnPacket", 1);
                kernel.put(answer);
                kernel.endPacket();
            }
            catch (MathLinkException e) {
                return;
            }
        }
    }
}

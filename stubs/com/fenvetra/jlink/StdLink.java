/*
 * Stand-in for the maker's link library (com.fenvetra.jlink): the link back to the kernel that
 * Java code loaded by the kernel calls into (PacletManager's passwordDialog and doc callbacks).
 *
 * Host use (the kernel stand-in): make a pair of links over loopback, keep one end, install the
 * other here, then read what the Java code sends on the kept end:
 *
 *     KernelLink kernel = MathLinkFactory.createMathLink(new String[] {"-linkmode", "listen"});
 *     KernelLink java = MathLinkFactory.createMathLink(new String[] {"-linkmode", "connect",
 *                                                     "-linkname", kernel.getLinkName()});
 *     kernel.connect();  java.connect();  StdLink.setLink(java);
 *     Expr call = kernel.getExpr();   // e.g. EvaluatePacket[PacletManager`Package`passwordDialog[url, host, False]]
 *     kernel.putFunction("ReturnPacket", 1);  kernel.put(answer);  kernel.endPacket();
 *
 * The answer to passwordDialog is {user, password} or the symbol Null; every call from Java waits
 * for one ReturnPacket[...] (waitForAnswer / discardAnswer). evaluate(s) arrives as
 * EvaluatePacket[ToExpression[s]].
 */
package com.fenvetra.jlink;

public class StdLink {

    private static KernelLink link;

    /** The link installed by the host, or null when no kernel is present. */
    public static KernelLink getLink() {
        return link;
    }

    /** Host-side: installs the link that getLink() returns. */
    public static void setLink(KernelLink kl) {
        link = kl;
    }

    /**
     * Asks the kernel to take a call from Java. The host stand-in reads its end of the link at any
     * time, so there is nothing to ask for; callers still hold the link locked for the exchange.
     */
    public static void requestTransaction() {
    }
}

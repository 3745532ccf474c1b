/*
 * Stand-in for the maker's link library (com.fenvetra.jlink): a link to (or from) the kernel,
 * with the calls that wait for the kernel's answer. See MathLink and StdLink for host use.
 */
package com.fenvetra.jlink;

public interface KernelLink extends MathLink {

    /** Sends EvaluatePacket[ToExpression[s]]. */
    public void evaluate(String s) throws MathLinkException;

    /**
     * Sends what has been put, then reads packets until ReturnPacket[...] (others are skipped) and
     * returns RETURNPKT, leaving the answer to be read with getExpr().
     */
    public int waitForAnswer() throws MathLinkException;

    /** waitForAnswer(), then the answer is read and dropped. */
    public void discardAnswer() throws MathLinkException;

    /** Host-side: the port this link listens on or connects to. */
    public String getLinkName();

    /** Host-side: the object that a JavaObject[id, "class"] reference names, in this process. */
    public Object getObject(Expr ref);
}

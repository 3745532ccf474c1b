/*
 * Stand-in for the maker's link library (com.fenvetra.jlink): a link that carries expressions
 * between two programs (or two threads) over a loopback TCP socket. Only the members that the
 * project calls, plus the few a host needs (marked host-side).
 *
 * Host use: the side that starts the other program listens and passes it the link options,
 *
 *     KernelLink link = MathLinkFactory.createMathLink(new String[] {"-linkmode", "listen"});
 *     start: java ... Program -linkmode connect -linkname <link.getLinkName()>
 *     link.connect();                      // waits up to a minute for the program to connect
 *     link.putFunction("List", 2); link.put(1); link.put("text"); link.endPacket();
 *     Expr reply = link.getExpr();
 *     link.putMessage(MathLink.TERMINATEMESSAGE);   // runs the program's message handlers
 *
 * The program side makes its link from the same options with createMathLink(args), calls
 * connect(), and reads with checkFunction/getInteger/getString/getExpr.
 *
 * Wire format (this stand-in's own, UTF-8, one token a line): "S text" a string (\\, \n and \r
 * escaped), "I n" an integer, "Y name" a symbol, "F n" a compound of n arguments whose head and
 * arguments follow as the next n+1 expressions, and "M msg arg" a message, taken out of band by
 * the reader and handed to the handlers registered with addMessageHandler. A packet is one
 * top-level expression.
 */
package com.fenvetra.jlink;

public interface MathLink {

    /** Error code: the other side closed the link or the connection failed. */
    public static final int EDEAD = 1;
    /** Error code: a read found another kind of expression than the one asked for. */
    public static final int ETYPE = 3;
    /** Error code: bad link options, or no connection was made. */
    public static final int EOPTIONS = 4;
    /** Error code: this side closed the link. */
    public static final int ECLOSED = 11;

    /** Packet type that waitForAnswer returns: ReturnPacket[expr]. */
    public static final int RETURNPKT = 3;

    /** The message that asks the other side to end. */
    public static final int TERMINATEMESSAGE = 1;

    /** Accepts (listen) or completes (connect) the connection and starts reading. */
    public void connect() throws MathLinkException;

    public void close();

    /** 0, or the code of the last failure on this link. */
    public int error();

    public void clearError();

    /**
     * Registers a handler for incoming messages: the method named methName of cls (static when
     * obj is null), taking (int message, int argument); it runs on the link's reader thread.
     */
    public void addMessageHandler(Class cls, Object obj, String methName);

    /** Host-side: sends a message (e.g. TERMINATEMESSAGE) to the other side at once. */
    public void putMessage(int msg) throws MathLinkException;

    /** Reads a compound whose head is the symbol f; returns its argument count. */
    public int checkFunction(String f) throws MathLinkException;

    public int getInteger() throws MathLinkException;

    public String getString() throws MathLinkException;

    public Expr getExpr() throws MathLinkException;

    public void putFunction(String f, int argCount) throws MathLinkException;

    public void put(long n) throws MathLinkException;

    /** Puts the symbol True or False. */
    public void put(boolean b) throws MathLinkException;

    /**
     * Puts a String, Expr, Boolean or integer Number as itself and null as the symbol Null; any
     * other object goes by reference as JavaObject[id, "class"] (see KernelLink.getObject).
     */
    public void put(Object o) throws MathLinkException;

    /** Ends the packet being put and sends it. */
    public void endPacket() throws MathLinkException;

    /** Skips the rest of the packet being read. */
    public void newPacket();

    public void flush() throws MathLinkException;
}

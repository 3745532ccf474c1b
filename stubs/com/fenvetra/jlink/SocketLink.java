/*
 * Stand-in for the maker's link library (com.fenvetra.jlink): the one link implementation, over a
 * loopback TCP socket in the line format described in MathLink.
 */
package com.fenvetra.jlink;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

class SocketLink implements KernelLink {

    private static final String EOF = new String("EOF");
    private static final Map objects = new HashMap();
    private static long nextObjectId = 1;

    private ServerSocket server;
    private Socket socket;
    private Writer out;
    private LinkedBlockingQueue in = new LinkedBlockingQueue();
    private List handlers = new ArrayList();
    private int port;
    private int owed;
    private volatile int errCode;
    private volatile boolean closed;
    private final Object readLock = new Object();
    private final Object writeLock = new Object();

    SocketLink(int port, boolean listen) throws MathLinkException {
        try {
            if (listen) {
                server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
                server.setSoTimeout(60000);
                this.port = server.getLocalPort();
            } else {
                socket = new Socket(InetAddress.getLoopbackAddress(), port);
                this.port = port;
            }
        } catch (IOException e) {
            throw new MathLinkException(MathLink.EDEAD, "Cannot open link on port " + port + ": " + e.getMessage());
        }
    }

    public synchronized void connect() throws MathLinkException {
        if (out != null)
            return;
        if (closed)
            throw fail(MathLink.ECLOSED, "Link is closed.");
        try {
            if (socket == null) {
                socket = server.accept();
                server.close();
            }
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
            final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            Thread t = new Thread(new Runnable() {
                public void run() {
                    readLoop(reader);
                }
            }, "link reader " + port);
            t.setDaemon(true);
            t.start();
        } catch (IOException e) {
            throw fail(MathLink.EDEAD, "Link connection failed: " + e.getMessage());
        }
    }

    private void readLoop(BufferedReader reader) {
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("M ")) {
                    String[] parts = line.split(" ");
                    dispatchMessage(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                } else {
                    in.add(line);
                }
            }
        } catch (IOException e) {
            // the link is gone; readers see EOF
        }
        in.add(EOF);
    }

    private void dispatchMessage(int msg, int arg) {
        Object[] hs;
        synchronized (handlers) {
            hs = handlers.toArray();
        }
        for (int i = 0; i < hs.length; i++) {
            Object[] h = (Object[]) hs[i];
            try {
                ((Method) h[1]).invoke(h[0], new Object[] {Integer.valueOf(msg), Integer.valueOf(arg)});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void addMessageHandler(Class cls, Object obj, String methName) {
        try {
            Method m = cls.getDeclaredMethod(methName, new Class[] {int.class, int.class});
            m.setAccessible(true);
            synchronized (handlers) {
                handlers.add(new Object[] {obj, m});
            }
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("No method " + methName + "(int, int) in " + cls.getName());
        }
    }

    public void close() {
        closed = true;
        try {
            if (server != null)
                server.close();
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            // already gone
        }
        in.add(EOF);
    }

    public int error() {
        return errCode;
    }

    public void clearError() {
        if (!closed)
            errCode = 0;
    }

    private MathLinkException fail(int code, String message) {
        errCode = code;
        return new MathLinkException(code, message);
    }

    public String getLinkName() {
        return String.valueOf(port);
    }

    // ---- writing

    private void write(String token) throws MathLinkException {
        synchronized (writeLock) {
            write0(token);
        }
    }

    private void write0(String token) throws MathLinkException {
        if (closed)
            throw fail(MathLink.ECLOSED, "Link is closed.");
        if (out == null)
            throw fail(MathLink.EOPTIONS, "Link is not connected.");
        try {
            out.write(token);
            out.write('\n');
        } catch (IOException e) {
            throw fail(MathLink.EDEAD, "Link write failed: " + e.getMessage());
        }
    }

    public void flush() throws MathLinkException {
        synchronized (writeLock) {
            write0Flush();
        }
    }

    private void write0Flush() throws MathLinkException {
        if (closed)
            throw fail(MathLink.ECLOSED, "Link is closed.");
        try {
            if (out != null)
                out.flush();
        } catch (IOException e) {
            throw fail(MathLink.EDEAD, "Link write failed: " + e.getMessage());
        }
    }

    public void putMessage(int msg) throws MathLinkException {
        synchronized (writeLock) {
            write0Flush();
            write0("M " + msg + " 0");
            write0Flush();
        }
    }

    public void putFunction(String f, int argCount) throws MathLinkException {
        write("F " + argCount);
        write("Y " + f);
    }

    public void put(long n) throws MathLinkException {
        write("I " + n);
    }

    public void put(boolean b) throws MathLinkException {
        write(b ? "Y True" : "Y False");
    }

    public void put(Object o) throws MathLinkException {
        if (o == null) {
            write("Y Null");
        } else if (o instanceof String) {
            write("S " + escape((String) o));
        } else if (o instanceof Boolean) {
            put(((Boolean) o).booleanValue());
        } else if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte) {
            put(((Number) o).longValue());
        } else if (o instanceof Expr) {
            Expr e = (Expr) o;
            if (e.atomQ()) {
                write(e.integerQ() ? "I " + e.asLong() : e.symbolQ() ? "Y " + e.asString() : "S " + escape(e.asString()));
            } else {
                write("F " + e.length());
                for (int i = 0; i <= e.length(); i++)
                    put(e.part(i));
            }
        } else {
            long id;
            synchronized (objects) {
                id = nextObjectId++;
                objects.put(Long.valueOf(id), o);
            }
            put(new Expr(new Expr(Expr.SYMBOL, "JavaObject"), new Expr[] {new Expr(id), new Expr(o.getClass().getName())}));
        }
    }

    public Object getObject(Expr ref) {
        synchronized (objects) {
            return objects.get(Long.valueOf(ref.part(1).asLong()));
        }
    }

    public void endPacket() throws MathLinkException {
        flush();
    }

    public void evaluate(String s) throws MathLinkException {
        putFunction("EvaluatePacket", 1);
        putFunction("ToExpression", 1);
        put(s);
        flush();
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String s) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                buf.append(c == 'n' ? '\n' : c == 'r' ? '\r' : c);
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    // ---- reading

    /** Next token; keeps count of the expressions still owed to the packet being read. */
    private String next() throws MathLinkException {
        if (out == null)
            throw fail(MathLink.EOPTIONS, "Link is not connected.");
        String t;
        try {
            t = (String) in.take();
        } catch (InterruptedException e) {
            throw fail(MathLink.EDEAD, "Interrupted while reading the link.");
        }
        if (t == EOF) {
            in.add(EOF);
            owed = 0;
            if (closed)
                throw fail(MathLink.ECLOSED, "Link is closed.");
            throw fail(MathLink.EDEAD, "The other side closed the link.");
        }
        if (owed > 0)
            owed--;
        if (t.startsWith("F "))
            owed += 1 + Integer.parseInt(t.substring(2));
        return t;
    }

    private MathLinkException wrongType(String wanted, String got) {
        return fail(MathLink.ETYPE, "Expected " + wanted + " but read " + got);
    }

    public int checkFunction(String f) throws MathLinkException {
        synchronized (readLock) {
            String t = next();
            if (!t.startsWith("F "))
                throw wrongType("a function " + f, t);
            String h = next();
            if (!h.equals("Y " + f))
                throw wrongType("head " + f, h);
            return Integer.parseInt(t.substring(2));
        }
    }

    public int getInteger() throws MathLinkException {
        synchronized (readLock) {
            String t = next();
            if (!t.startsWith("I "))
                throw wrongType("an integer", t);
            return Integer.parseInt(t.substring(2));
        }
    }

    public String getString() throws MathLinkException {
        synchronized (readLock) {
            String t = next();
            if (!t.startsWith("S "))
                throw wrongType("a string", t);
            return unescape(t.substring(2));
        }
    }

    public Expr getExpr() throws MathLinkException {
        synchronized (readLock) {
            return readExpr(next());
        }
    }

    private Expr readExpr(String t) throws MathLinkException {
        if (t.startsWith("S "))
            return new Expr(unescape(t.substring(2)));
        if (t.startsWith("I "))
            return new Expr(Long.parseLong(t.substring(2)));
        if (t.startsWith("Y "))
            return new Expr(Expr.SYMBOL, t.substring(2));
        if (t.startsWith("F ")) {
            int n = Integer.parseInt(t.substring(2));
            Expr head = readExpr(next());
            Expr[] args = new Expr[n];
            for (int i = 0; i < n; i++)
                args[i] = readExpr(next());
            return new Expr(head, args);
        }
        throw wrongType("an expression", t);
    }

    public void newPacket() {
        synchronized (readLock) {
            try {
                while (owed > 0)
                    next();
            } catch (MathLinkException e) {
                // nothing left to skip
            }
        }
    }

    public int waitForAnswer() throws MathLinkException {
        flush();
        synchronized (readLock) {
            while (true) {
                String t = next();
                if (t.startsWith("F ") && next().equals("Y ReturnPacket") && t.equals("F 1"))
                    return MathLink.RETURNPKT;
                newPacket();
            }
        }
    }

    public void discardAnswer() throws MathLinkException {
        synchronized (readLock) {
            waitForAnswer();
            getExpr();
        }
    }
}

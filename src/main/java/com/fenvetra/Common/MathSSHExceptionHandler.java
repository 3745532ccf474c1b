/*
 * Collects the outcome of several concurrent SSH runs in one process-wide object. Each thread adds
 * its exception and exit code, and a reader later asks for the count, each exception or its
 * printed trace, and the overall exit code. Every method is synchronized on the single instance,
 * so threads may report while another reads.
 */
package com.fenvetra.Common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

/**
 * One per process: the SSH threads record their exceptions and exit statuses here, and
 * WolframSSH reads them back when all threads are done.
 */
public class MathSSHExceptionHandler {

    /** Exit code of a connection or login that failed. */
    public static final int CONNECTION_FAILED = -2;

    private static MathSSHExceptionHandler handler = null;

    private Vector exceptions = new Vector();
    private int maxExceptions;
    private int exitCode = 0;

    private MathSSHExceptionHandler(int maxExceptions)
    {
        this.maxExceptions = maxExceptions;
    }

    /** maxExceptions bounds how many exceptions are kept; only the first call sets it. */
    public static synchronized MathSSHExceptionHandler getExceptionHandler(int maxExceptions)
    {
        if (handler == null) {
            handler = new MathSSHExceptionHandler(maxExceptions);
        }
        return handler;
    }

    /** Stores ex and makes code the exit code unless one was set before. */
    public synchronized void AddException(Throwable ex, int code)
    {
        // Exceptions past maxExceptions are dropped, but their code still reaches SetExitCode, so
        // the exit code reflects them. With maxExceptions 0, none are kept.
        if (exceptions.size() < maxExceptions) {
            exceptions.addElement(ex);
        }
        SetExitCode(code);
    }

    /** The first non-zero code is kept: 0 means every host went well. */
    public synchronized void SetExitCode(int code)
    {
        // Example: codes 0, 3 and -2 arriving in that order leave 3, since 0 leaves 0 in place and
        // 3 then blocks -2.
        if (exitCode == 0) {
            exitCode = code;
        }
    }

    public synchronized int GetNumberOfExceptions()
    {
        return exceptions.size();
    }

    public synchronized Throwable GetException(int i)
    {
        return (Throwable) exceptions.elementAt(i);
    }

    public synchronized String GetExceptionStackTrace(int i)
    {
        StringWriter trace = new StringWriter();
        GetException(i).printStackTrace(new PrintWriter(trace));
        return trace.toString();
    }

    public synchronized int GetExitCode()
    {
        return exitCode;
    }
}

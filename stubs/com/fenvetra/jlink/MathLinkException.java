/*
 * Stand-in for the maker's link library (com.fenvetra.jlink): the exception that every failing
 * link operation throws. Codes are this stand-in's own, listed in MathLink (EDEAD 1: the other
 * side is gone; ECLOSED 11: this side closed the link).
 */
package com.fenvetra.jlink;

public class MathLinkException extends Exception {

    private static final long serialVersionUID = 1L;

    private int errCode;

    public MathLinkException(int errCode, String message) {
        super(message);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }

    public String toString() {
        return "MathLinkException: " + errCode + ": " + getMessage();
    }
}

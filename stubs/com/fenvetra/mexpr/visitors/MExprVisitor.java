/*
 * Part of the stand-in for the maker's expression library (see com.fenvetra.mexpr.MExpr):
 * a visitor over expressions. visit(MNormal) returns true to go on into the arguments.
 */
package com.fenvetra.mexpr.visitors;

import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;

public interface MExprVisitor {
    boolean visit(MNormal e);
    void visit(MTypeset e);
    void visit(MInteger e);
    void visit(MSymbol e);
    void visit(MString e);
    void visit(MReal e);
}

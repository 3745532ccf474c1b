/*
 * Stand-in for the maker's expression library (com.fenvetra.mexpr), which cannot be had here:
 * an expression is an atom (string, integer, real, symbol) or a head applied to arguments
 * (MNormal). Only the members that the paclet code calls.
 */
package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

public abstract class MExpr {

    /** The empty expression a filter returns to drop a node. */
    public static final MExpr ENULLexpr = new MSymbol("Null");
    public static final MExpr RULEexpr = new MSymbol("Rule");
    public static final MExpr LISTexpr = new MSymbol("List");

    public abstract MExpr head();

    /** Number of arguments; 0 on atoms. */
    public int length() {
        return 0;
    }

    /** Argument i, 1-based; part(0) is the head. */
    public MExpr part(int i) {
        if (i == 0) {
            return head();
        }
        throw new IndexOutOfBoundsException("Part " + i + " of " + this + " does not exist");
    }

    public abstract boolean sameQ(MExpr e);

    public abstract void accept(MExprVisitor v);
}

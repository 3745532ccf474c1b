/*
 * Part of the stand-in for the maker's expression library (see MExpr): an integer, kept as written.
 */
package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

public class MInteger extends MAtom {

    public MInteger(String digits) {
        super(digits, "Integer");
    }

    public void accept(MExprVisitor v) {
        v.visit(this);
    }
}

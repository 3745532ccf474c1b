/*
 * Part of the stand-in for the maker's expression library (see MExpr): a real number, kept as
 * written (so 1.10 stays 1.10).
 */
package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

public class MReal extends MAtom {

    public MReal(String text) {
        super(text, "Real");
    }

    public void accept(MExprVisitor v) {
        v.visit(this);
    }
}

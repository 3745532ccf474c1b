/*
 * Part of the stand-in for the maker's expression library (see MExpr): typeset (box) data. The
 * visitor interface names it; paclet files hold none, so the stand-in parser never makes one.
 */
package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

public class MTypeset extends MAtom {

    public MTypeset(String text) {
        super(text, "Typeset");
    }

    public void accept(MExprVisitor v) {
        v.visit(this);
    }
}

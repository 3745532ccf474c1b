/*
 * Part of the stand-in for the maker's expression library (see MExpr): a symbol, with its
 * context prefix (if any) as written.
 */
package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

public class MSymbol extends MAtom {

    public MSymbol(String name) {
        super(name, "Symbol");
    }

    public String symbolName() {
        return text;
    }

    public void accept(MExprVisitor v) {
        v.visit(this);
    }
}

/*
 * Part of the stand-in for the maker's expression library (see MExpr): a string. toString gives
 * it quoted, with \ and " escaped; toJavaString gives the plain characters.
 */
package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

public class MString extends MAtom {

    private final String value;

    public MString(String value) {
        super("\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"", "String");
        this.value = value;
    }

    public String toJavaString() {
        return value;
    }

    public void accept(MExprVisitor v) {
        v.visit(this);
    }
}

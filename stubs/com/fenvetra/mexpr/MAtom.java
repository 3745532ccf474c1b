/*
 * Part of the stand-in for the maker's expression library (see MExpr): the common body of the
 * atoms, which keep their text as written in the source.
 */
package com.fenvetra.mexpr;

abstract class MAtom extends MExpr {

    final String text;
    private final String headName;

    MAtom(String text, String headName) {
        this.text = text;
        this.headName = headName;
    }

    public MExpr head() {
        return new MSymbol(headName);
    }

    public boolean sameQ(MExpr e) {
        return e != null && e.getClass() == getClass() && ((MAtom) e).text.equals(text);
    }

    public String toString() {
        return text;
    }
}

/*
 * Part of the stand-in for the maker's expression library (see MExpr): a head applied to
 * arguments, h[a, b]. Lists and rules are MNormals with heads List and Rule.
 */
package com.fenvetra.mexpr;

import com.fenvetra.mexpr.visitors.MExprVisitor;

public class MNormal extends MExpr {

    private final MExpr head;
    private final MExpr[] args;

    public MNormal(MExpr head, MExpr[] args) {
        this.head = head;
        this.args = args;
    }

    public MExpr head() {
        return head;
    }

    public MExpr getHead() {
        return head;
    }

    public int length() {
        return args.length;
    }

    public MExpr part(int i) {
        return i == 0 ? head : args[i - 1];
    }

    /** Argument i, 0-based. */
    public MExpr getElem(int i) {
        return args[i];
    }

    public boolean sameQ(MExpr e) {
        if (!(e instanceof MNormal) || e.length() != args.length || !head.sameQ(e.head())) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            if (!args[i].sameQ(e.part(i + 1))) {
                return false;
            }
        }
        return true;
    }

    /** The visitor's visit says whether to go on into the arguments. */
    public void accept(MExprVisitor v) {
        if (v.visit(this)) {
            for (int i = 0; i < args.length; i++) {
                args[i].accept(v);
            }
        }
    }

    public String toString() {
        StringBuffer s = new StringBuffer();
        if (head.sameQ(RULEexpr) && args.length == 2) {
            return s.append(args[0]).append("->").append(args[1]).toString();
        }
        boolean list = head.sameQ(LISTexpr);
        s.append(list ? "{" : head + "[");
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                s.append(", ");
            }
            s.append(args[i]);
        }
        return s.append(list ? "}" : "]").toString();
    }
}

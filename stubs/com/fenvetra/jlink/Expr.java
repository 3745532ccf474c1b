/*
 * Stand-in for the maker's link library (com.fenvetra.jlink), which cannot be had here:
 * an expression is an atom (string, integer, symbol) or a head applied to arguments.
 * Only the members that the project calls, plus toString in input form.
 */
package com.fenvetra.jlink;

public class Expr {

    public static final int INTEGER = 1;
    public static final int STRING = 3;
    public static final int SYMBOL = 4;

    public static final Expr SYM_LIST = new Expr(SYMBOL, "List");
    public static final Expr SYM_TRUE = new Expr(SYMBOL, "True");
    public static final Expr SYM_FALSE = new Expr(SYMBOL, "False");

    private int type;
    private Object value;
    private Expr head;
    private Expr[] args;

    public Expr(String s) {
        this(STRING, s);
    }

    public Expr(long n) {
        type = INTEGER;
        value = Long.valueOf(n);
    }

    public Expr(int type, String s) {
        this.type = type;
        value = s;
    }

    public Expr(Expr head, Expr[] args) {
        this.head = head;
        this.args = (Expr[]) args.clone();
    }

    public Expr head() {
        if (head != null)
            return head;
        return new Expr(SYMBOL, type == STRING ? "String" : type == INTEGER ? "Integer" : "Symbol");
    }

    public Expr[] args() {
        return args == null ? new Expr[0] : (Expr[]) args.clone();
    }

    public int length() {
        return args == null ? 0 : args.length;
    }

    /** Part 0 is the head; parts 1..length() are the arguments. */
    public Expr part(int i) {
        if (i == 0)
            return head();
        if (args == null || i < 0 || i > args.length)
            throw new IllegalArgumentException("Part " + i + " of " + this + " does not exist.");
        return args[i - 1];
    }

    public boolean atomQ() {
        return args == null;
    }

    public boolean listQ() {
        return args != null && SYM_LIST.equals(head);
    }

    public boolean symbolQ() {
        return args == null && type == SYMBOL;
    }

    public boolean stringQ() {
        return args == null && type == STRING;
    }

    public boolean integerQ() {
        return args == null && type == INTEGER;
    }

    public String asString() {
        if (args == null && (type == STRING || type == SYMBOL))
            return (String) value;
        throw new IllegalStateException(this + " is not a string or symbol.");
    }

    public long asLong() {
        if (integerQ())
            return ((Long) value).longValue();
        throw new IllegalStateException(this + " is not an integer.");
    }

    public boolean equals(Object o) {
        return o instanceof Expr && toString().equals(o.toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

    /** The expression in input form: strings quoted with \ and " escaped, lists in braces. */
    public String toString() {
        if (args == null) {
            if (type != STRING)
                return String.valueOf(value);
            String s = (String) value;
            StringBuffer buf = new StringBuffer("\"");
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '\\' || c == '"')
                    buf.append('\\');
                if (c == '\n')
                    buf.append("\\n");
                else
                    buf.append(c);
            }
            return buf.append('"').toString();
        }
        StringBuffer buf = new StringBuffer(listQ() ? "{" : head.toString() + "[");
        for (int i = 0; i < args.length; i++) {
            if (i > 0)
                buf.append(", ");
            buf.append(args[i]);
        }
        return buf.append(listQ() ? "}" : "]").toString();
    }
}

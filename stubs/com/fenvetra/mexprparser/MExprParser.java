/*
 * Stand-in for the maker's expression parser (com.fenvetra.mexprparser), which cannot be had
 * here. It reads the text of PacletInfo.m / PacletSite.m files: h[...] forms, a -> b rules,
 * {...} lists, "strings" with \ escapes, integers and reals (kept as written), symbols with
 * contexts (a`b), and (* comments *), which may nest. Several expressions may follow one
 * another, optionally separated by ';'. For each h[...] the filter's endNode is called once the
 * node is complete (inner nodes first), and its result replaces the node. A syntax error stops
 * the parse and records where it was found: the character position (0-based count of the
 * characters before it), line and column (both 1-based).
 */
package com.fenvetra.mexprparser;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.visitors.MExprFilter;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

public class MExprParser {

    private MExprFilter filter;
    private String text;
    private int pos;
    private int errorPos = -1;
    private int errorLine;
    private int errorColumn;

    /** Thrown inside the parser to unwind to generate() at a syntax error. */
    private static class SyntaxError extends Exception {
        SyntaxError() {
            super(null, null, false, false);
        }
    }

    public void setMExprFilter(MExprFilter filter) {
        this.filter = filter;
    }

    /**
     * Parses all of the reader's text.
     * @return the last top-level expression (after filtering), or ENULLexpr if there was none
     *         or a syntax error was found
     */
    public MExpr generate(Reader reader) throws IOException {
        StringBuffer sb = new StringBuffer();
        char[] buf = new char[8192];
        int n;
        while ((n = reader.read(buf)) != -1) {
            sb.append(buf, 0, n);
        }
        text = sb.toString();
        pos = 0;
        errorPos = -1;
        MExpr result = MExpr.ENULLexpr;
        try {
            skipSpace();
            while (pos < text.length()) {
                result = parseExpr();
                skipSpace();
                while (peek() == ';') {
                    pos++;
                    skipSpace();
                }
            }
        } catch (SyntaxError e) {
            return MExpr.ENULLexpr;
        }
        return result;
    }

    public boolean isParseError() {
        return errorPos >= 0;
    }

    public int getCharPosition() {
        return errorPos;
    }

    public int getLine() {
        return errorLine;
    }

    public int getColumn() {
        return errorColumn;
    }

    // expr := primary ('->' expr)?      (rules group to the right)
    private MExpr parseExpr() throws SyntaxError {
        MExpr lhs = parsePrimary();
        skipSpace();
        if (text.startsWith("->", pos)) {
            pos += 2;
            skipSpace();
            MExpr rhs = parseExpr();
            return new MNormal(MExpr.RULEexpr, new MExpr[] {lhs, rhs});
        }
        return lhs;
    }

    // primary := atom ('[' args ']')*
    private MExpr parsePrimary() throws SyntaxError {
        MExpr e = parseAtom();
        skipSpace();
        while (peek() == '[') {
            if (filter != null) {
                filter.startNode(e);
            }
            pos++;
            MNormal node = new MNormal(e, parseArgs(']'));
            MExpr replaced = filter != null ? filter.endNode(node) : null;
            e = replaced != null ? replaced : node;
            skipSpace();
        }
        return e;
    }

    private MExpr parseAtom() throws SyntaxError {
        int c = peek();
        if (c == '"') {
            return parseString();
        }
        if (c == '{') {
            pos++;
            return new MNormal(MExpr.LISTexpr, parseArgs('}'));
        }
        if (c >= '0' && c <= '9' || c == '.' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1))) {
            return parseNumber();
        }
        if (c == '`' || c == '$' || c != -1 && Character.isLetter((char) c)) {
            return parseSymbol();
        }
        throw error(pos);
    }

    // args := (expr (',' expr)*)? close      -- the opening bracket is already read
    private MExpr[] parseArgs(char close) throws SyntaxError {
        ArrayList args = new ArrayList();
        skipSpace();
        if (peek() == close) {
            pos++;
            return new MExpr[0];
        }
        while (true) {
            args.add(parseExpr());
            skipSpace();
            int c = peek();
            pos++;
            if (c == close) {
                return (MExpr[]) args.toArray(new MExpr[args.size()]);
            }
            if (c != ',') {
                throw error(pos - 1);
            }
            skipSpace();
        }
    }

    private MExpr parseString() throws SyntaxError {
        int start = pos;
        pos++;
        StringBuffer s = new StringBuffer();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '"') {
                return new MString(s.toString());
            }
            if (c == '\\' && pos < text.length()) {
                char e = text.charAt(pos++);
                switch (e) {
                case 'n': s.append('\n'); break;
                case 't': s.append('\t'); break;
                case 'r': s.append('\r'); break;
                case 'b': s.append('\b'); break;
                case 'f': s.append('\f'); break;
                case '"': case '\\': s.append(e); break;
                case '\n': break;  // a backslash at the end of a line continues the string
                default: s.append('\\').append(e);
                }
            } else {
                s.append(c);
            }
        }
        throw error(start);  // unterminated string
    }

    // digits, optionally with a decimal point and more digits
    private MExpr parseNumber() {
        int start = pos;
        while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
            pos++;
        }
        boolean real = pos < text.length() && text.charAt(pos) == '.';
        if (real) {
            pos++;
            while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                pos++;
            }
        }
        String digits = text.substring(start, pos);
        return real ? (MExpr) new MReal(digits) : new MInteger(digits);
    }

    // name (` name)*, optionally starting with `; a name is a letter or $ then letters, digits, $
    private MExpr parseSymbol() throws SyntaxError {
        int start = pos;
        while (true) {
            if (peek() == '`') {
                pos++;
            }
            int c = peek();
            if (c == -1 || !(c == '$' || Character.isLetter((char) c))) {
                throw error(pos);
            }
            while (pos < text.length() && (text.charAt(pos) == '$' || Character.isLetterOrDigit(text.charAt(pos)))) {
                pos++;
            }
            if (peek() != '`') {
                return new MSymbol(text.substring(start, pos));
            }
        }
    }

    // white space and (* comments *), which may nest
    private void skipSpace() throws SyntaxError {
        while (pos < text.length()) {
            if (Character.isWhitespace(text.charAt(pos))) {
                pos++;
            } else if (text.startsWith("(*", pos)) {
                int start = pos;
                int depth = 0;
                do {
                    if (pos >= text.length()) {
                        throw error(start);  // unterminated comment
                    }
                    if (text.startsWith("(*", pos)) {
                        depth++;
                        pos += 2;
                    } else if (text.startsWith("*)", pos)) {
                        depth--;
                        pos += 2;
                    } else {
                        pos++;
                    }
                } while (depth > 0);
            } else {
                return;
            }
        }
    }

    private int peek() {
        return pos < text.length() ? text.charAt(pos) : -1;
    }

    private SyntaxError error(int at) {
        errorPos = at;
        errorLine = 1;
        errorColumn = 1;
        for (int i = 0; i < at && i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                errorLine++;
                errorColumn = 1;
            } else {
                errorColumn++;
            }
        }
        return new SyntaxError();
    }
}

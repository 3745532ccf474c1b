/*
 * Front End extension that adds a Prepend flag on top of the parsing done by its superclass. The
 * constructor lets the superclass read the expression first, then rescans the same rules for
 * Prepend. Printing and serialization likewise wrap the superclass: the text gains a trailing
 * Prepend rule, and the binary record puts its own version byte and flag ahead of the superclass
 * data. getRoot falls back to "FrontEnd" when no root is set.
 */
package com.fenvetra.paclet.extension;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.paclet.PacletInfoException;
import com.fenvetra.paclet.Utils;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * FrontEndExtension
 * <p>
 * An extension giving files that are of general Front End interest.
 * <p>
 * <p><code>
 * FrontEnd -> {
 * [Root          -> path],
 * [Resources     -> {resource..}],
 * [Prepend       -> TrueFalse]
 * }
 * </code>
 * </p>
 * <p>
 * If the Root key is not given it is implied to be "FrontEnd".
 * </p>
 */
public class FrontEndExtension extends GenericExtension {
    /**
     * Stays false unless a Prepend rule's value prints exactly as True.
     */
    protected boolean prepend = false;

    public static final String FEEXT        = "FrontEnd";
    public static final String FEEXT_SHORT  = "FE";
    public static final String FEEXT_PREPEND = "Prepend";
    public static final String FEEXT_PREPEND_SHORT = "P";

    public static final String DEFAULT_FE_ROOT = "FrontEnd";

    private static final int SERIALIZATION_VERSION_CODE = 2;

    // set up default constructor so ObjectInputStream can create an instance
    // before calling restore()
    public FrontEndExtension() {
    }

    /**
     * Each part after the first must be a rule, or MALFORMED_GEN_EXT_RULE is thrown. Only the
     * Prepend key is acted on in this loop, and any other failure is reported as
     * MALFORMED_GEN_EXT.
     */
    public FrontEndExtension(MNormal e, String piFileLocation) throws PacletInfoException {
        super(e, piFileLocation);
        MExpr rhs;
        String lhs;
        MExpr rule;
        try {
            int len = e.length();
            for (int i = 2; i <= len; i++) {
                rule = e.part(i);
                if (!rule.head().sameQ(MExpr.RULEexpr))
                    throw new PacletInfoException(PacletInfoException.MALFORMED_GEN_EXT_RULE, piFileLocation);
                lhs = Utils.trimQuotes(rule.part(1).toString());
                rhs = rule.part(2);
                if (lhs.equals(FEEXT_PREPEND) || lhs.equals(FEEXT_PREPEND_SHORT)) {
                    // Any value other than True, such as False, leaves the flag false.
                    prepend = rhs.toString().equals("True");
                }
            }
        } catch (PacletInfoException infoException) {
            throw infoException;
        } catch (Exception exception) {
            throw new PacletInfoException(PacletInfoException.MALFORMED_GEN_EXT, piFileLocation);
        }
    }

    public String getRoot() {
        return (root != null ? root : DEFAULT_FE_ROOT);
    }

    public boolean isPrepend() {
        return prepend;
    }

    /**
     * Drops the final character of the superclass text and appends ",Prepend->True}". The long key
     * name is written even when shortForm is set.
     */
    public void toFormattedString(StringBuffer s, int indentLevel, boolean shortForm) {
        super.toFormattedString(s, indentLevel, shortForm);
        if (isPrepend()) {
            s.setLength(s.length() - 1); // strip closing brace
            s.append(",Prepend->True}");
        }
    }

    /**
     * Writes version 2 and the flag before the superclass data, so restore must read them in this
     * same order.
     */
    public void serialize(ObjectOutput out) throws IOException {
        out.writeByte(SERIALIZATION_VERSION_CODE);
        out.writeBoolean(prepend);
        super.serialize(out);
    }

    /**
     * Checks the version byte before touching any field, then reads the flag and lets the
     * superclass read the rest.
     */
    public void restore(ObjectInput in) throws ClassNotFoundException, IOException {
        int serializationCode = in.readByte();
        if (serializationCode != SERIALIZATION_VERSION_CODE)
            throw new InvalidClassException("A FrontEndExtension object was stored in a format that is not compatible with this version of the PacletManager.");

        prepend = in.readBoolean();
        super.restore(in);
    }
}

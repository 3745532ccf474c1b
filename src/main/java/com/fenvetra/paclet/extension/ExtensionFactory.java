/*
 * Chooses an extension class from the first element of a list expression and passes the whole
 * expression to that class's constructor. The type string is matched case-sensitively against each
 * long and short name. Any other type produces a GenericExtension, so the factory's own checks
 * reject only an input that is not MNormal, a head other than List, or an empty list.
 */
package com.fenvetra.paclet.extension;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.paclet.PacletInfoException;
import com.fenvetra.paclet.Utils;

/**
 * ExtensionFactory
 *
 * Creates the extension object for an extension expression.
 */
public class ExtensionFactory {
    public static Extension createExtension(MExpr e, String piFileLocation)
            throws PacletInfoException {
        if (!(e instanceof MNormal))
            throw new PacletInfoException(PacletInfoException.MALFORMED_EXTENSION, piFileLocation);
        MExpr head;
        MNormal expr = (MNormal)e;
        head = expr.getHead();
        int length = expr.length();
        String type;
        if (!head.sameQ(MExpr.LISTexpr) || length <= 0)
            throw new PacletInfoException(PacletInfoException.MALFORMED_EXTENSION, piFileLocation);

        // The first element is the extension type
        type = Utils.trimQuotes(expr.getElem(0).toString());
        if (type.equals("Documentation") || type.equals("D"))
            return new DocumentationExtension(expr, piFileLocation);
        // "Application" is treated as a Kernel extension
        else if (type.equals("Application") || type.equals("Kernel") ||
                type.equals("K"))
            return new KernelExtension(expr, piFileLocation);
        else if (type.equals("FrontEnd") || type.equals("FE"))
            return new FrontEndExtension(expr, piFileLocation);
        else if (type.equals("Resource") || type.equals("R"))
            return new ResourceExtension(expr, piFileLocation);
        else if (type.equals("TextResource") || type.equals("TR"))
            return new TextResourceExtension(expr, piFileLocation);
        else if (type.equals("Demonstration") || type.equals("DM"))
            return new DemonstrationExtension(expr, piFileLocation);
        // Return a generic extension for unrecognized extension types
        return new GenericExtension(expr, piFileLocation);
    }
}

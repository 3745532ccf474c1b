/*
 * Base type for paclet extensions. It holds the language names and byte tags that subclasses share
 * when writing and reading their data, the Resource pair of a name and an optional path, and
 * default answers for the lookups. Subclasses must supply a name, attach, a text form, and
 * matching serialize and restore methods, and toString is built from that text form.
 */
package com.fenvetra.paclet.extension;

import com.fenvetra.paclet.PacletInfoException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Extension
 *
 * The root class for all extensions that a Paclet can specify.
 */
public abstract class Extension {
    // common language terms
    protected static final String ENGLISH  = "English";
    protected static final String JAPANESE = "Japanese";
    protected static final String ALL      = "All";

    // common serialization tags
    protected static final int LANGUAGE_TYPE_NULL     = 0;
    /**
     * Tag written before a language value; only LANGUAGE_TYPE_UTF is followed by the string
     * itself.
     */
    protected static final int LANGUAGE_TYPE_ENGLISH  = 1;
    protected static final int LANGUAGE_TYPE_JAPANESE = 2;
    protected static final int LANGUAGE_TYPE_UTF      = 3;
    protected static final int LANGUAGE_TYPE_ALL      = 4;
    /**
     * Prefix for an optional string: STRING_TYPE_UTF means a UTF string follows, and
     * STRING_TYPE_NULL means none does.
     */
    protected static final int STRING_TYPE_NULL = 0;
    protected static final int STRING_TYPE_UTF  = 1;

    /**
     * A null path means none was given; DocumentationExtension then derives the path from the
     * name.
     */
    public static class Resource {
        String name;
        String path;
        public Resource (String name, String path) {
            this.name = name;
            this.path = path;
        }
    }

    public abstract String getName();
    public String getMathematicaVersion() { return null; }
    public String[] getSystemIDs() { return EMPTY_STRING_ARRAY; }
    public String getLanguage() { return null; }
    /**
     * The default root is the current directory; the documentation and front-end extensions
     * override it with their own defaults.
     */
    public String getRoot()     { return "."; }
    public abstract void attach();
    public void validate() throws PacletInfoException {}
    public String[] getResourceNames() { return EMPTY_STRING_ARRAY; }
    public String getResourcePath(String resourceName) { return null; }
    /**
     * Long-form text at indent 0.
     */
    public String toString() { 
        StringBuffer s = new StringBuffer();
        toFormattedString(s, 0, false);
        return s.toString();
    }

    public abstract void toFormattedString(StringBuffer s, int indentLevel,
            boolean shortForm);
    public abstract void restore(ObjectInput in) throws ClassNotFoundException, IOException;
    public abstract void serialize(ObjectOutput out) throws IOException;

    // static arrays for behavior that we won't override in every class
    protected static final String[] EMPTY_STRING_ARRAY = new String[0];
}

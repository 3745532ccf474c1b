/*
 * Parses the Documentation rule list of a paclet description into a link base, language, root,
 * main page and resource list, then answers name lookups, prints itself back as rule text, and
 * writes or reads itself as a tagged binary record. The parsing constructor fills the public
 * fields, while the no-argument constructor leaves them at their defaults so restore can fill them
 * from a stream. getResourcePath and hasNamedDocResource both scan the resources array in order
 * and give an empty name special handling through mainPage or names under "Guides/". serialize and
 * restore must handle fields in the same order: version, link base, language, root, main page,
 * resources.
 */
package com.fenvetra.paclet.extension;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.paclet.PacletInfoException;
import com.fenvetra.paclet.Utils;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * DocumentationExtension
 * <p>
 * An extension giving online documentation information.
 * <p>
 * <p><code>
 * Documentation -> {
 * [LinkBase   -> "WolframMathematica" | "path"],
 * [Language   -> "English" | "Japanese" | string],
 * [Root       -> path],
 * [MainPage   -> string],
 * [Resources  -> {resource..}]
 * }
 * resource:
 *     content                   (path = "content" in root)
 *     {name, path}
 * </code>
 * </p>
 * <p>
 * If the Root key is not specified, it is implied to be "Documentation".
 * </p>
 */
public class DocumentationExtension extends LinkableExtension {
    /**
     * Null means the key was absent; toFormattedString skips it and serialize writes only a tag
     * for it.
     */
    public String linkBase         = null;
    /**
     * Kept null when absent so printing and serialization omit it; getRoot supplies the default
     * instead.
     */
    public String root             = null;
    public String language         = null;
    public String mainPage         = null;
    /**
     * Starts as an empty array, not null, so the lookup, printing and serialization loops run
     * safely on an extension with no Resources key.
     */
    public Resource[] resources    = new Resource[0];

    public static final String DEFAULT_DOC_ROOT     = "Documentation";

    // Constants for parsing DocumentationExtension
    private static final String WOLFRAMMATHEMATICA = "WolframMathematica";
    /**
     * Each key has a long and a short name; the parser accepts either, and toFormattedString picks
     * one by its shortForm flag.
     */
    public static final String DOCEXT               = "Documentation";
    public static final String DOCEXT_SHORT         = "D";
    public static final String DOCEXT_LINKBASE      = "LinkBase";
    public static final String DOCEXT_LINKBASE_SHORT = "LB";
    public static final String DOCEXT_ROOT          = "Root";
    public static final String DOCEXT_ROOT_SHORT    = "R";
    public static final String DOCEXT_LANGUAGE      = "Language";
    public static final String DOCEXT_LANGUAGE_SHORT = "L";
    public static final String DOCEXT_MAINPAGE      = "MainPage";
    public static final String DOCEXT_MAINPAGE_SHORT = "M";
    public static final String DOCEXT_RESOURCES     = "Resources";
    public static final String DOCEXT_RESOURCES_SHORT = "RS";

    //Constants for serializing documentation extension
    private static final int SERIALIZATION_VERSION_CODE = 3;
    /**
     * Link base tags: the WolframMathematica value is stored as a single tag byte with no string
     * after it, and any other non-null value uses tag 2 followed by a UTF string.
     */
    private static final int LINKBASE_TYPE_NULL = 0;
    private static final int LINKBASE_TYPE_WM = 1;
    private static final int LINKBASE_TYPE_UTF = 2;

    // set up default constructor so ObjectInputStream can create an instance
    // before calling restore()
    public DocumentationExtension() {
    }

    /**
     * Reads every part after part 1 as a Key->value rule; a part whose head is not a rule throws
     * MALFORMED_DOC_EXT_RULE. Unknown keys are skipped, and a repeated key overwrites the earlier
     * value.
     */
    DocumentationExtension(MNormal e, String piFileLocation) throws PacletInfoException {
        String lhs;
        MExpr rhs;
        MExpr rule;
        String resourceName, resourcePath;
        try {
            int len = e.length();
            for (int i = 2; i <= len; i++) {
                rule = e.part(i);
                if (!rule.head().sameQ(MExpr.RULEexpr))
                    throw new PacletInfoException(PacletInfoException.MALFORMED_DOC_EXT_RULE, piFileLocation);
                lhs = Utils.trimQuotes(rule.part(1).toString());
                rhs = rule.part(2);
                if (lhs.equals(DOCEXT_LINKBASE_SHORT) || lhs.equals(DOCEXT_LINKBASE)) {
                    // LinkBase and Language come from the printed form with quotes trimmed, so
                    // both a string and a symbol are accepted.
                    linkBase = Utils.trimQuotes(rhs.toString());
                    // Replaces an equal string with the shared constant; serialize compares with
                    // equals, so the stored text is unchanged.
                    if (linkBase.equals(WOLFRAMMATHEMATICA))
                        linkBase = WOLFRAMMATHEMATICA;
                } else if (lhs.equals(DOCEXT_ROOT_SHORT) || lhs.equals(DOCEXT_ROOT)) {
                    // Root and MainPage must be strings; any other value fails this cast and is
                    // reported as MALFORMED_DOC_EXT by the catch below.
                    root = ((MString)rhs).toJavaString();
                } else if (lhs.equals(DOCEXT_MAINPAGE_SHORT) || lhs.equals(DOCEXT_MAINPAGE)) {
                    mainPage = ((MString)rhs).toJavaString();
                } else if (lhs.equals(DOCEXT_LANGUAGE_SHORT) || lhs.equals(DOCEXT_LANGUAGE)) {
                    language = Utils.trimQuotes(rhs.toString());
                    if (language.equals(ENGLISH))
                        language = ENGLISH;
                    else if (language.equals(JAPANESE))
                        language = JAPANESE;
                } else if (lhs.equals(DOCEXT_RESOURCES_SHORT) || lhs.equals(DOCEXT_RESOURCES)) {
                    MExpr resList, resExpr;
                    int resLength;
                    resList = rhs;
                    resLength = resList.length();
                    // A fresh array sized to the list, so a second Resources rule replaces the
                    // first instead of adding to it.
                    resources = new Resource[resLength];
                    for (int j = 0; j < resLength; j++) {
                        resExpr = resList.part(j+1);
                        // If the resource is just a string, then the default
                        // path is the string itself in the specified <root>
                        if (resExpr instanceof MString) {
                            resourceName = ((MString)resExpr).toJavaString();
                            resourcePath = null;
                        } else if (resExpr.head().sameQ(MExpr.LISTexpr) && resExpr.length() == 2) {
                            resourceName = ((MString)resExpr.part(1)).toJavaString();
                            resourcePath = ((MString)resExpr.part(2)).toJavaString();
                        } else {
                            // Invalid resource specifier
                            throw new PacletInfoException(PacletInfoException.MALFORMED_DOC_RESOURCE, piFileLocation);
                        }
                        resources[j] = new Resource(resourceName, resourcePath);
                    }
                }
            }
        } catch (PacletInfoException infoException) {
            // Specific parse errors are rethrown unchanged so their code is kept; any other
            // exception, such as a ClassCastException from a non-string Root, gets the generic
            // MALFORMED_DOC_EXT code.
            throw infoException;
        } catch (Exception exception) {
            throw new PacletInfoException(PacletInfoException.MALFORMED_DOC_EXT, piFileLocation);
        }
    }

    public String getName()        { return DOCEXT; }
    public String getLinkBase()    { return linkBase; }
    public String getLanguage()    { return language; }
    /**
     * Falls back to "Documentation" when no Root key was given.
     */
    public String getRoot()        { return (root != null ? root : DEFAULT_DOC_ROOT); }
    public String getMainPage()    { return mainPage; }

    /**
     * Names are returned in declared order, one for each entry in resources.
     */
    public String[] getResourceNames() {
        String[] result = new String[resources.length];
        for (int i = 0; i < resources.length; i++) {
            result[i] = resources[i].name;
        }
        return result;
    }

    /**
     * An entry matches on an exact name, or on a name that differs only in case when ignoreCase is
     * set. An empty name matches when mainPage is set or when a resource name starts with
     * "Guides/". Because that test sits inside the loop, an empty resources array returns false
     * even when mainPage is set.
     */
    public boolean hasNamedDocResource(String resourceName, boolean ignoreCase) {
        String resName;
        // Loop through doc resources and see if main or
        // named resource is listed
        for (int i = 0; i < resources.length; i++) {
            resName = resources[i].name;
            if ("".equals(resourceName) && (mainPage != null || resName.startsWith("Guides/"))) {
                return true;
            }
            if (ignoreCase && resName.equalsIgnoreCase(resourceName))
                return true;
            if (resName.equals(resourceName))
                return true;
        }
        return false;
    }

    /**
     * Resolves a name to a notebook path. An empty name is first replaced by mainPage if one is
     * set; otherwise it matches the first resource whose name starts with "Guides/". Names are
     * compared ignoring case. A listed path has its first '#' replaced by the requested name; for
     * example, path "Ref/#.nb" requested as "Plot" gives "Ref/Plot.nb".
     */
    public String getResourcePath(String resourceName) {
        String resName, resPath;

        // Loop through doc resources and see if main or
        // named resource is listed
        // Default to the resource listed in the mainPage key

        if ("".equals(resourceName) && mainPage != null) {
            resourceName = mainPage;
        }

      for (int i = 0; i < resources.length; i++) {
            resName = resources[i].name;
            if (resName.equalsIgnoreCase(resourceName) ||
                   (resourceName.equals("") && resName.startsWith("Guides/"))) {
                resPath = resources[i].path;
                if (resPath != null) {
                    int hashPos;
                    if ((hashPos=resPath.indexOf('#')) >= 0)
                        resPath = new StringBuffer(resPath).replace(hashPos,hashPos+1,resourceName).toString();
                } else {
                    // For an empty request matched through "Guides/", the resource's own name is
                    // used, so "Guides/Intro" gives "Guides/Intro.nb". Otherwise the caller's
                    // spelling is kept, not the listed one.
                    resPath = (resourceName.equals("") ? resName : resourceName) + ".nb";
                }
                return resPath;
            }
        }

        // Resource not listed add .nb extension
        return resourceName + ".nb";
    }

    public void attach() {}

    /**
     * Builds a list that starts with the quoted extension name, followed by one Key->"value" rule
     * for each non-null field. Each item is followed by a comma, and values are inserted without
     * escaping.
     */
    public void toFormattedString(StringBuffer s, int indentLevel,
            boolean shortForm) {
        s.append("{\"");
        s.append((shortForm ? DOCEXT_SHORT : DOCEXT));
        s.append("\",");
        if (linkBase != null) {
            s.append((shortForm ? DOCEXT_LINKBASE_SHORT : DOCEXT_LINKBASE));
            s.append("->\"");
            s.append(linkBase);
            s.append("\",");
        }
        if (language != null) {
            s.append((shortForm ? DOCEXT_LANGUAGE_SHORT : DOCEXT_LANGUAGE));
            s.append("->\"");
            s.append(language);
            s.append("\",");
        }
        if (root != null) {
            s.append((shortForm ? DOCEXT_ROOT_SHORT : DOCEXT_ROOT));
            s.append("->\"");
            s.append(root);
            s.append("\",");
        }
        if (mainPage != null) {
            s.append((shortForm?DOCEXT_MAINPAGE_SHORT:DOCEXT_MAINPAGE));
            s.append("->\"");
            s.append(mainPage);
            s.append("\",");
        }
        if (resources.length > 0) {
            s.append((shortForm ? DOCEXT_RESOURCES_SHORT : DOCEXT_RESOURCES));
            s.append("->{");
            for (int i = 0; i < resources.length; i++) {
                Resource r = resources[i];
                if (r.path == null) {
                    s.append("\"");
                    s.append(r.name);
                    s.append("\",");
                } else {
                    s.append("{\"");
                    s.append(r.name);
                    s.append("\",\"");
                    s.append(r.path);
                    s.append("\"},");
                }
            }
            // Every resource entry ended with a comma; dropping the last one closes the list as,
            // for example, {"A",{"B","b.nb"}}.
            s.setLength(s.length() - 1); //strip last comma
            s.append("},");
        }
        // Removes the comma after the last item; when no field is set, this is the comma after the
        // name, giving {"Documentation"}.
        s.setLength(s.length() - 1); // strip last comma
        s.append("}");
    }

    /**
     * Layout: a version byte; a link-base tag with an optional UTF string; a language tag with an
     * optional UTF string; root and mainPage, each as a null/UTF tag with an optional string; then
     * a short count and, for each resource, a UTF name and a tagged optional path.
     */
    public void serialize(ObjectOutput out) throws IOException {
        out.writeByte(SERIALIZATION_VERSION_CODE);

        // link base
        if (linkBase == null) {
            out.writeByte(LINKBASE_TYPE_NULL);
        } else if (linkBase.equals(WOLFRAMMATHEMATICA)) {
            out.writeByte(LINKBASE_TYPE_WM);
        } else {
            out.writeByte(LINKBASE_TYPE_UTF);
            out.writeUTF(linkBase);
        }

        // language
        if (language == null) {
            out.writeByte(LANGUAGE_TYPE_NULL);
        } else if (language.equals(ENGLISH)) {
            out.writeByte(LANGUAGE_TYPE_ENGLISH);
        } else if (language.equals(JAPANESE)) {
            out.writeByte(LANGUAGE_TYPE_JAPANESE);
        } else if (language.equals(ALL)) {
            out.writeByte(LANGUAGE_TYPE_ALL);
        } else {
            out.writeByte(LANGUAGE_TYPE_UTF);
            out.writeUTF(language);
        }

        // root
        if (root == null) {
            out.writeByte(STRING_TYPE_NULL);
        } else {
            out.writeByte(STRING_TYPE_UTF);
            out.writeUTF(root);
        }

        // mainPage
        if (mainPage == null) {
            out.writeByte(STRING_TYPE_NULL);
        } else {
            out.writeByte(STRING_TYPE_UTF);
            out.writeUTF(mainPage);
        }

        // resources
        out.writeShort((short)resources.length);
        String path;
        for (int i = 0; i < resources.length; i++) {
            out.writeUTF(resources[i].name);
            path = resources[i].path;
            if (path == null) {
                out.writeByte(STRING_TYPE_NULL);
            } else {
                out.writeByte(STRING_TYPE_UTF);
                out.writeUTF(path);
            }
        }
    }

    /**
     * Any version byte other than 3 is rejected with InvalidClassException before further reading.
     * Fields not covered by a tag keep the values set by the no-argument constructor.
     */
    public void restore(ObjectInput in) throws ClassNotFoundException, IOException {
        int serializationCode = in.readByte();
        if (serializationCode != SERIALIZATION_VERSION_CODE)
            throw new InvalidClassException("A DocumentationExtension object was stored in a format that is not compatible with this version of the PacletManager.");

        // link base
        byte lbType = in.readByte();

        // Each tag maps back to the same constant or string that serialize chose.
        switch (lbType) {
        case LINKBASE_TYPE_NULL:
            linkBase = null;
            break;
        case LINKBASE_TYPE_WM:
            linkBase = WOLFRAMMATHEMATICA;
            break;
        case LINKBASE_TYPE_UTF:
            linkBase = in.readUTF();
            break;
        }

        // language
        byte langType = in.readByte();
        switch (langType) {
        case LANGUAGE_TYPE_NULL:
            language = null;
            break;
        case LANGUAGE_TYPE_ENGLISH:
            language = ENGLISH;
            break;
        case LANGUAGE_TYPE_JAPANESE:
            language = JAPANESE;
            break;
        case LANGUAGE_TYPE_UTF:
            language = in.readUTF();
            break;
        case LANGUAGE_TYPE_ALL:
            language = ALL;
            break;
        }

        // root
        if (in.readByte() != STRING_TYPE_NULL)
            root = in.readUTF();

        // mainPage
        if (in.readByte() != STRING_TYPE_NULL)
            mainPage = in.readUTF();

        // resources
        short numResources = in.readShort();
        resources = new Resource[numResources];
        String name, path;
        for (int i = 0; i < numResources; i++) {
            name = in.readUTF();
            path = (in.readByte() == STRING_TYPE_NULL ? null : in.readUTF());
            resources[i] = new Resource(name, path);
        }
    }
}

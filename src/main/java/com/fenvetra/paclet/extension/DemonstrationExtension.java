/*
 * Holds a paclet's Demonstration extension: a link base, a root directory, a version string,
 * system IDs, a language and a list of named resources with optional path templates. The
 * package-private constructor reads these from a parsed MNormal of rules keyed by long or short
 * names. toFormattedString writes them back as an expression using either set of names. serialize
 * and restore use a compact binary form that starts with version code 3. getResourcePath turns a
 * resource name into a file path and falls back to name + ".nbp".
 */
package com.fenvetra.paclet.extension;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.paclet.PacletInfoException;
import com.fenvetra.paclet.Utils;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class DemonstrationExtension extends LinkableExtension {

    public String linkBase = null;
    public String root = null;
    public String mVersion = null;
    /**
     * Both arrays start empty, not null, so the getters, formatter and serializer can loop over
     * them without null checks.
     */
    public String[] systemIDs = new String[0];
    public String language = null;
    public Resource[] resources = new Resource[0];

    public static final String DEFAULT_DEMO_ROOT = "Demonstrations";
    public static final String DEMOEXT = "Demonstration";
    public static final String DEMOEXT_SHORT = "DM";
    public static final String DEMOEXT_LINKBASE = "LinkBase";
    public static final String DEMOEXT_LINKBASE_SHORT = "LB";
    public static final String DEMOEXT_ROOT = "Root";
    public static final String DEMOEXT_ROOT_SHORT = "R";
    public static final String DEMOEXT_MATHEMATICAVERSION = "MathematicaVersion";
    public static final String DEMOEXT_MATHEMATICAVERSION_SHORT = "MV";
    public static final String DEMOEXT_SYSTEMID = "SystemID";
    public static final String DEMOEXT_SYSTEMID_SHORT = "S";
    public static final String DEMOEXT_LANGUAGE = "Language";
    public static final String DEMOEXT_LANGUAGE_SHORT = "L";
    public static final String DEMOEXT_RESOURCES = "Resources";
    public static final String DEMOEXT_RESOURCES_SHORT = "RS";

    /**
     * restore rejects any other leading byte. The three tag values serve every nullable string
     * field, not only linkBase.
     */
    private static final int SERIALIZATION_VERSION_CODE = 3;
    private static final int LINKBASE_TYPE_NULL = 0;
    private static final int LINKBASE_TYPE_WM = 1;
    private static final int LINKBASE_TYPE_UTF = 2;


    public DemonstrationExtension() {}

    /**
     * Part 1 is skipped and rules are read from part 2 on. Unknown keys are ignored. Any failure
     * other than a PacletInfoException, such as a Root value that is not an MString, becomes
     * MALFORMED_DEMO_EXT.
     */
    DemonstrationExtension(final MNormal normal, final String piFileLocation) throws PacletInfoException {
        String lhs;
        try {
            int extLength = normal.length();
            MExpr rule;
            MExpr rhs, resList, resExpr;
            int resLength, numIDs;
            String resourceName, resourcePath;
            for (int i = 2; i <= extLength; i++) {
                rule = normal.part(i);
                if (!rule.head().sameQ(MExpr.RULEexpr)) {
                    throw new PacletInfoException(PacletInfoException.MALFORMED_DEMO_EXT_RULE, piFileLocation);
                }
                // Quotes are trimmed so that both "LB" and LB match the short key.
                lhs = Utils.trimQuotes(rule.part(1).toString());
                rhs = rule.part(2);
                if (lhs.equals(DEMOEXT_LINKBASE_SHORT) || lhs.equals(DEMOEXT_LINKBASE)) {
                    linkBase = Utils.trimQuotes(rhs.toString());
                } else if (lhs.equals(DEMOEXT_MATHEMATICAVERSION_SHORT) || lhs.equals(DEMOEXT_MATHEMATICAVERSION)) {
                    mVersion = Utils.trimQuotes(rhs.toString());              
                } else if (lhs.equals(DEMOEXT_ROOT_SHORT) || lhs.equals(DEMOEXT_ROOT)) {
                    root = ((MString)rhs).toJavaString();
                } else if (lhs.equals(DEMOEXT_SYSTEMID_SHORT) || lhs.equals(DEMOEXT_SYSTEMID)) {
                    // A single string or symbol gives a one-element array and a list gives one
                    // entry per element. Any other form keeps the previous value.
                    if ((rhs instanceof MString) || (rhs instanceof MSymbol)) {
                        systemIDs = new String[]{Utils.trimQuotes(rhs.toString())};
                    } else if (rhs.head().sameQ(MExpr.LISTexpr)) {
                        numIDs = rhs.length();
                        systemIDs = new String[numIDs];
                        for (int j = 0; j < numIDs; j++) {
                            systemIDs[j] = Utils.trimQuotes(rhs.part(j + 1).toString());
                        }
                    }
                } else if (lhs.equals(DEMOEXT_LANGUAGE_SHORT) || lhs.equals(DEMOEXT_LANGUAGE)) {
                    // Stored as given; English, Japanese and All get fixed tags when serialized.
                    language = Utils.trimQuotes(rhs.toString());
                    if (language.equals("English")) {
                        language = "English";
                    } else if (language.equals("Japanese")) {
                        language = "Japanese";
                    }
                } else if (lhs.equals(DEMOEXT_RESOURCES_SHORT) || lhs.equals(DEMOEXT_RESOURCES)) {
                    // Each entry is a name or a {name, path} pair. For example, {"A", {"B",
                    // "d/#.nb"}} gives Resource("A", null) and Resource("B", "d/#.nb"). Any other
                    // entry throws MALFORMED_DEMO_RESOURCE.
                    resList = rhs;
                    resLength = resList.length();                
                    resources = new Resource[resLength];
                    for (int j = 0; j < resLength; j++) {
                        resExpr = resList.part(j + 1);
                        if (resExpr instanceof MString) {
                            resourceName = ((MString)resExpr).toJavaString();
                            resourcePath = null;
                        } else if (resExpr.head().sameQ(MExpr.LISTexpr) && resExpr.length() == 2) {
                            resourceName = ((MString)resExpr.part(1)).toJavaString();
                            resourcePath = ((MString)resExpr.part(2)).toJavaString();     
                        } else {
                            throw new PacletInfoException(PacletInfoException.MALFORMED_DEMO_RESOURCE, piFileLocation);
                        }
                        resources[j] = new Resource(resourceName, resourcePath);
                    };
                }
            }
        } catch (PacletInfoException e) {
            throw e;
        } catch (Exception e) {
            throw new PacletInfoException(PacletInfoException.MALFORMED_DEMO_EXT, piFileLocation);
        }
    }

    public String getName() {
        return DEMOEXT;
    }

    public String getLinkBase() {
        return linkBase;
    }

    public String getMathematicaVersion() {
        return mVersion;
    }

    public String[] getSystemIDs() {
        return systemIDs;
    }

    public String getLanguage() {
        return language;
    }

    public String getRoot() {
        return root != null ? root : DEFAULT_DEMO_ROOT;
    }

    public String[] getResourceNames() {
        String[] result = new String[resources.length];
        for (int i = 0; i < resources.length; i++) {
            result[i] = resources[i].name;
        }
        return result;
    }

 
    /**
     * An empty name matches the first resource. A path's first '#' is replaced by the requested
     * name (the first resource's name for an empty one), so path "d/#.nb" with name "Foo" gives
     * "d/Foo.nb". With no path, or no match, the result is name + ".nbp".
     */
    public String getResourcePath(String resourceName) {
        String listedResName;
        String path;
        // resourceName must not be null.
        boolean useFirst = resourceName.equals("");

        for (int i = 0; i < resources.length; i++) {
            listedResName = resources[i].name;
            // The match ignores case and the first one wins. With no path, a matched name keeps
            // the requested spelling: resource "A" asked for as "a" gives "a.nbp".
            if (listedResName.equalsIgnoreCase(resourceName) || useFirst) {
                path = resources[i].path;
                if (path == null) {
                    return useFirst ? (listedResName + ".nbp") : (resourceName + ".nbp");
                }
                int hashPos = path.indexOf('#');
                if (hashPos >= 0) {
                    // Only the first '#' is replaced; any later ones stay in the path.
                    path = new StringBuffer(path).replace(hashPos, hashPos+1 , useFirst ? listedResName : resourceName).toString();
                }
                return path;
            }
        }
        return resourceName + ".nbp";
    }

  public void attach() {
  }

  public void toFormattedString(StringBuffer sb, int indentLevel, boolean shortForm) {
        // Each field that is set is written with a trailing comma, and the last one is cut at the
        // end. For example, short form with only linkBase "x" gives {"DM",LB->"x"}, and with
        // nothing set, {"DM"}.
        sb.append("{\"");
        sb.append(shortForm? DEMOEXT_SHORT :DEMOEXT);
        sb.append("\",");
        if (linkBase != null) {
            sb.append(shortForm? DEMOEXT_LINKBASE_SHORT : DEMOEXT_LINKBASE);
            sb.append("->\"");
            sb.append(linkBase);
            sb.append("\",");
        }
        if (root != null) {
            sb.append(shortForm? DEMOEXT_ROOT_SHORT : DEMOEXT_ROOT);
            sb.append("->\"");
            sb.append(root);
            sb.append("\",");
        }
        if (mVersion != null) {
            sb.append(shortForm? DEMOEXT_MATHEMATICAVERSION_SHORT : DEMOEXT_MATHEMATICAVERSION);
            sb.append("->\"");
            sb.append(mVersion);
            sb.append("\",");
        }
        if (systemIDs.length > 0) {
            sb.append(shortForm? DEMOEXT_SYSTEMID_SHORT : DEMOEXT_SYSTEMID);
            sb.append("->");
            // A single ID is written as a bare string, one of the forms the constructor accepts.
            if (systemIDs.length == 1) {
                sb.append("\"");
                sb.append(systemIDs[0]);
                sb.append("\",");
            } else {
                sb.append("{");                                                     
                for (int i = 0; i < systemIDs.length; i++) {
                    sb.append("\"");
                    sb.append(systemIDs[i]);
                    sb.append("\",");                                                                   
                }
                // Drops the comma after the last ID before closing the list.
                sb.setLength(sb.length() - 1);                                      
                sb.append("},");                                                    
            }
        }
        if (language != null) {
            sb.append(shortForm? DEMOEXT_LANGUAGE_SHORT : DEMOEXT_LANGUAGE);
            sb.append("->\"");
            sb.append(language);
            sb.append("\",");
        }
        if (resources.length > 0) {
        sb.append(shortForm? DEMOEXT_RESOURCES_SHORT : DEMOEXT_RESOURCES);
        sb.append("->{");
            Resource resource;
            for (int i = 0; i < resources.length; i++) {
                resource = resources[i];
                // Pathless resources are written as bare names and the rest as {name, path} pairs,
                // the two forms the constructor reads.
                if (resource.path == null) {
                    sb.append("\"");
                    sb.append(resource.name);
                    sb.append("\",");                    
                } else {
                    sb.append("{\"");
                    sb.append(resource.name);
                    sb.append("\",\"");
                    sb.append(resource.path);
                    sb.append("\"},");                                
                }
            }   
            sb.setLength(sb.length() - 1); 
            sb.append("},");   
        }
        sb.setLength(sb.length() - 1);
        sb.append("}");                                                             
  }

  public void serialize(ObjectOutput out) throws IOException {
    // Layout in order: version byte; linkBase tag 0 or 2 then UTF; root and version tag 0 or 1
    // then UTF; one-byte system ID count then each ID; language tag; short resource count, then
    // name, path tag and path for each. restore must read in this same order.
    out.writeByte(SERIALIZATION_VERSION_CODE);
    if (linkBase == null) {
        out.writeByte(LINKBASE_TYPE_NULL);
    } else {
        out.writeByte(LINKBASE_TYPE_UTF);
        out.writeUTF(linkBase);
    }
    if (root == null) {
        out.writeByte(LINKBASE_TYPE_NULL);
    } else {
        out.writeByte(LINKBASE_TYPE_WM);
        out.writeUTF(root);
    }
    if (mVersion == null) {
        out.writeByte(LINKBASE_TYPE_NULL);
    } else {
        out.writeByte(LINKBASE_TYPE_WM);
        out.writeUTF(mVersion);
    }
    out.writeByte((byte)systemIDs.length);
    for (int i = 0; i < systemIDs.length; i++) {
        out.writeUTF(systemIDs[i]);
    }

    // Language tags: 0 null, 1 English, 2 Japanese, 4 All, and 3 followed by the string itself.
    // For example, "French" writes 3 and then "French".
    if (language == null) {
        out.writeByte(LINKBASE_TYPE_NULL);
    } else if (language.equals("English")) { 
        out.writeByte(LINKBASE_TYPE_WM);
    } else if (language.equals("Japanese")) {
        out.writeByte(LINKBASE_TYPE_UTF);
    } else if (language.equals("All")) {
        out.writeByte(LINKBASE_TYPE_UTF+2);
    }else {
        out.writeByte(LINKBASE_TYPE_UTF+1);
        out.writeUTF(language);
    }
    
    out.writeShort((short)resources.length);
    String path;
    for (int i = 0; i < resources.length; i++) {
        out.writeUTF(resources[i].name);
        path = resources[i].path;
        if (path == null) {
            out.writeByte(LINKBASE_TYPE_NULL);           
        } else {
            out.writeByte(LINKBASE_TYPE_WM);
            out.writeUTF(path);
        }
    }

  }

  public void restore(ObjectInput in) throws ClassNotFoundException, IOException {
    int serializationCode = in.readByte();
    if (serializationCode != SERIALIZATION_VERSION_CODE) { 
        throw new InvalidClassException("A DemonstrationExtension object was stored in a format that is not compatible with this version of the PacletManager.");
    }
    int linkbaseCode = in.readByte();
    // Any nonzero tag means a UTF string follows.
    if (linkbaseCode == LINKBASE_TYPE_NULL) {
        linkBase = null;
    } else {
        linkBase = in.readUTF();
    }
    // When the tag is 0, root and mVersion keep whatever value the object already held.
    if (in.readByte() != LINKBASE_TYPE_NULL) {
        root = in.readUTF();
    } 
    // Only tag 1 reads a string, the only nonzero tag that serialize writes for this field.
    if (in.readByte() == LINKBASE_TYPE_WM) {
        mVersion = in.readUTF();
    }
    byte numSystemIDs = in.readByte();
    systemIDs  = new String[numSystemIDs];
    for (int i = 0; i < numSystemIDs; i++) {
        systemIDs[i] = in.readUTF();
    }

    byte langType = in.readByte();
    // A tag outside 0 to 4 leaves language unchanged and reads no string.
    switch (langType) {
        case LINKBASE_TYPE_NULL:
            language = null;
            break;
        case LINKBASE_TYPE_WM:
            language = "English";    
            break;
        case LINKBASE_TYPE_UTF:
            language = "Japanese";    
            break;
        case LINKBASE_TYPE_UTF+1:
            language = in.readUTF();
            break;
        case LINKBASE_TYPE_UTF+2:
            language = "All";
            break;
    }
    
    // Each resource is a name followed by a path tag; tag 0 gives a null path.
    short numResources = in.readShort();
    resources = new Resource[numResources];
    String name;
    String path;
    for (int i = 0; i < numResources; i++) {
        name = in.readUTF();
        path = (in.readByte() == LINKBASE_TYPE_NULL) ? null : in.readUTF();
        resources[i] = new Resource(name, path);
    }
  }
  
}

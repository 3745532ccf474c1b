package com.fenvetra.paclet.extension;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.paclet.PacletInfoException;
import com.fenvetra.paclet.Utils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/*
@start_java_doc@
    This class represents information that is stored as an extension of 
    type "Generic". Each generic extension carries its own name, and
    optionally version, system ID, language, root and resource information.

@end_java_doc@
*/
public class GenericExtension extends Extension {

    /*************************************************************************
     ** Instance Variable Section
     ************************************************************************/

    /**
     *  This variable holds the name associated with this generic extension.
     */
    public String name = null;    

    /**
     *  This variable holds a String that tells the Mathematica versions with
     *  which this extension is compatible.
     */
    public String mVersion = null;

    /**
     *  This variable holds a list of system IDs with which this extension is
     *  compatible.
     */
    public String[] systemIDs = new String[0];

    /**
     *  This variable holds the name of the directory, relative to the data
     *  directory of the paclet under which this extension was found, under
     *  which the resources associated with this extension are to be found.
     */
    public String root = null;

    /**
     *  This variable holds the name of a language with which this extension
     *  is compatible.
     */
    public String language = null;

    /**
     *  This is the resource information associated with this generic
     *  extension.
     */
    public Resource[] resources = new Resource[0];
    
    /*************************************************************************
     ** Class Variable Section
     ************************************************************************/
    
    /**
     * This is the name of this extension type. 
     */ 
    public static String type = "Generic";
    
    /**
     * Each option key has a long and a short spelling. The parser accepts either one, and
     * toFormattedString writes the short spelling when shortForm is true.
     */
    public static final String GENEXT_MATHEMATICAVERSION = "MathematicaVersion";
    public static final String GENEXT_MATHEMATICAVERSION_SHORT = "MV";
    public static final String GENEXT_SYSTEMID = "SystemID";
    public static final String GENEXT_SYSTEMID_SHORT = "S";
    public static final String GENEXT_ROOT = "Root";
    public static final String GENEXT_ROOT_SHORT = "R";
    public static final String GENEXT_LANGUAGE = "Language";
    public static final String GENEXT_LANGUAGE_SHORT = "L";
    public static final String GENEXT_RESOURCES = "Resources";
    public static final String GENEXT_RESOURCES_SHORT = "RS";
    
    /***** serialization support ***********************************************/
    /**
        This is the version code of the current serialization format.
    */
    private static final int SERIALIZATION_VERSION_CODE = 1;
	
	/*************************************************************************
	 ** Constructor Section
	 ************************************************************************/

    // only for restore
    public GenericExtension() {

    }

    /**
     * Parses {name, key -> value, ...}. Part 1 is the name, and every later part must be a rule,
     * else code 153 is raised. Unknown keys are passed over, and a key given twice keeps its last
     * value.
     */
    GenericExtension(MNormal genExt, String piFileLocation) throws PacletInfoException {
        try {
            int len = genExt.length();
            this.name = Utils.trimQuotes(genExt.part(1).toString());

            for (int i = 2; i <= len; i++) {
                MExpr fragment = genExt.part(i);
                // each fragment should be a rule
                if (!fragment.head().sameQ(MExpr.RULEexpr)) throw new PacletInfoException(PacletInfoException.MALFORMED_GEN_EXT_RULE, piFileLocation);

                String fragType = Utils.trimQuotes(fragment.part(1).toString());
                MExpr fragData = fragment.part(2);
                if (fragType.equals(GENEXT_MATHEMATICAVERSION_SHORT) || fragType.equals(GENEXT_MATHEMATICAVERSION)) {
                    this.mVersion = Utils.trimQuotes(fragData.toString());
                } else if (fragType.equals(GENEXT_ROOT_SHORT) || fragType.equals(GENEXT_ROOT)) {
                    // Root must be an MString. Any other form fails the cast and is reported as
                    // code 144 by the general catch below.
                    this.root = ((MString) fragData).toJavaString();
                } else if (fragType.equals(GENEXT_SYSTEMID_SHORT) || fragType.equals(GENEXT_SYSTEMID)) {
                    // A single ID may be a string or a symbol, and a list gives one entry per
                    // element. Any other form is ignored and leaves systemIDs as it was.
                    if ((fragData instanceof MString) || (fragData instanceof MSymbol)) {
                        this.systemIDs = new String[] { Utils.trimQuotes(fragData.toString()) };
                    } else if (fragData.head().sameQ(MExpr.LISTexpr)) {
                        int num = fragData.length();
                        this.systemIDs = new String[num];
                        for (int j = 0; j < num; j++) {
                            this.systemIDs[j] = Utils.trimQuotes(fragData.part(j + 1).toString());
                        }
                    }
                } else if (fragType.equals(GENEXT_LANGUAGE_SHORT) || fragType.equals(GENEXT_LANGUAGE)) {
                    this.language = Utils.trimQuotes(fragData.toString());
                } else if (fragType.equals(GENEXT_RESOURCES_SHORT) || fragType.equals(GENEXT_RESOURCES)) {
                    // Each entry is either "name", with no path, or {"name","path"}; anything else
                    // raises code 144. The array is replaced as a whole, so an earlier Resources
                    // rule is lost.
                    MExpr resList = fragData;
                    int resLength = resList.length();
                    this.resources = new Resource[resLength];
                    for (int j = 0; j < resLength; j++) {
                        MExpr res = resList.part(j + 1);
                        String name;
                        String path;
                        if (res instanceof MString) {
                            name = ((MString) res).toJavaString();
                            path = null;
                        } else if (res.head().sameQ(MExpr.LISTexpr) && res.length() == 2) {
                            name = ((MString) res.part(1)).toJavaString();
                            path = ((MString) res.part(2)).toJavaString();
                        } else {
                            throw new PacletInfoException(PacletInfoException.MALFORMED_GEN_EXT, piFileLocation);
                        }
                        this.resources[j] = new Resource(name, path);
                    }
                }
            }
        } catch (PacletInfoException pie) {
            // Rethrown unchanged so the specific codes raised above are not turned into the
            // generic 144 by the next catch.
            throw pie;
        } catch (Exception e) {
            // Any other failure, such as a cast to MString on a non-string, is reported as code
            // 144.
            throw new PacletInfoException(PacletInfoException.MALFORMED_GEN_EXT, piFileLocation);
        }
    }
    
	
	/*************************************************************************
	 ** Methods Section
	 ************************************************************************/
	
     /**
     *  This method returns the name associated with this generic extension.
     *
     *  @return Returns the name of this generic extension. 
     */
    public String getName() {
        return name;
    }
    
    
    /**
     * Perform any system-dependent operations that must be completed before
     * using this extension with the Mathematica kernel.
     */
    public void attach() {
        // nothing to be done
    }

    /**
     *  This method returns the Mathematica versions for which this generic
     *  extension is compatible.
     *
     *  @return Returns the version string for the Mathematica version for
     *          which this generic extension is compatible.
     */
    public String getMathematicaVersion() {
        return this.mVersion;
    }

    /**
     *  This method returns the system IDs for which this generic extension is
     *  compatible, assuming that this information is available.
     *
     *  @return Returns a list of the system IDs with which this generic
     *          extension is compatible, assuming that this information is
     *          available. Otherwise, an empty array is returned.
     */
    public String[] getSystemIDs() {
        // Returns the field array itself, so changes made by the caller show up in this extension.
        return this.systemIDs;
    }

    /**
     *  This method returns the language for which this generic extension is
     *  compatible.
     *
     *  @return Returns the name of the language for which this generic
     *          extension is compatible, assuming that this information is
     *          available. Otherwise, null is returned.
     */
    public String getLanguage() {
        return this.language;
    }

    /**
     *  This method returns the directory, relative to the data directory,
     *  representing the directory tree under which all of the resource
     *  information associated with this generic extension is stored.
     *
     *  @return Returns the directory, relative to the data directory,
     *          representing the directory tree under which all of the resource
     *          information associated with this generic extension is stored.
     *          If no data directoryy information was specified, then the
     *          data directory, itself, is returned.
     */
    public String getRoot() {
        // A missing Root means the data directory itself, written as ".".
        return (this.root != null)?this.root:".";
    }

    /**
     *  This method returns an array containing the names of all the resource
     *  associated with this generic extension.
     *
     *  @return Returns an array containing the names of all the resource
     *          associated with this generic extension.
     */
    public String[] getResourceNames() {
        // A fresh array is built on each call, so callers may change it without touching the
        // resources.
        String[] tmp = new String[this.resources.length];
        for (int i = 0; i < this.resources.length; i++) {
            tmp[i] = this.resources[i].name;
        }
        return tmp;
    }

    /**
     *  This method returns the path, relative to the directory structure
     *  returned by getRoot(), representing the directory tree under which a
     *  particular resource is stored. Note that it is possible for multiple
     *  paths to be associated with a given resource name, however, only the
     *  first of these will be returned by this method. A '#' in the path is
     *  replaced by the resource name.
     *
     *  @return Returns the path of the resource, relative to the root
     *          directory. If the resource has no path, the resource name
     *          itself is returned; if the resource is unknown, null is
     *          returned.
     */
    public String getResourcePath(String resource) {
        // Names match without regard to case, and the first match wins. Only the first '#' is
        // replaced, and it takes the argument as given rather than the stored name: path
        // "Data/#.m" asked for as "foo" gives "Data/foo.m" even if the resource is stored as
        // "Foo".
        for (int i = 0; i < this.resources.length; i++) {
            // equalsIgnoreCase(null) is false, so a null argument matches nothing and yields null.
            if (this.resources[i].name.equalsIgnoreCase(resource)) {
                String path = this.resources[i].path;
                if (path != null) {
                    int hashPos = path.indexOf('#');
                    if (hashPos >= 0) {
                        path = (new StringBuffer(path)).replace(hashPos,hashPos + 1, resource).toString();
                    }
                }
                return (path != null) ? path : resource;
            }
        }
        return null;
    }


    /*************************************************************************
     ** Serialization Section
     ************************************************************************/

    /**
    *  This method serializes a value of this class into the specified
    *  ObjectOutput.
    */
    public void serialize(ObjectOutput oo) throws IOException {
        // Layout: version byte, name, then each optional string behind a presence byte (0 absent,
        // 1 present), the ID count as one byte, the language code, the root, and the resource
        // count as a short. restore reads fields in this same order, so the two must change
        // together.
        oo.writeByte(SERIALIZATION_VERSION_CODE);
        // writeUTF needs a non-null name. An object built with the no-argument constructor and
        // never restored has none.
        oo.writeUTF(this.name);  
        
        if (this.mVersion == null) {
            oo.writeByte(0x00);
        } else {
            oo.writeByte(0x01);
            oo.writeUTF(this.mVersion);
        }
        
        // The count is cast to one byte and read back as a signed byte, so the list must stay
        // under 128 entries.
        oo.writeByte((byte)this.systemIDs.length);
        for (int i = 0; i < this.systemIDs.length; i++) {
            oo.writeUTF(this.systemIDs[i]);
        }
        
        // Language codes: 0 none, 1 English, 2 Japanese, 4 All. Any other language is written as 3
        // followed by the string, and restore must map the same codes.
        if (this.language == null) {
            oo.writeByte(0x00);    
        } else if (this.language.equals("English")) {
            oo.writeByte(0x01);    
        } else if (this.language.equals("Japanese")) {
            oo.writeByte(0x02);    
        } else if (this.language.equals("All")) {
            oo.writeByte(0x04);    
        } else {
            oo.writeByte(0x03);  
            oo.writeUTF(this.language);  
        }
        
        if (this.root == null) {
            oo.writeByte(0x00);    
        } else {
            oo.writeByte(0x01);  
            oo.writeUTF(this.root);          
        }
        
        // Written as a short and read back by readShort, so the count must stay under 32768.
        oo.writeShort((short)this.resources.length);
        for (int i = 0; i < this.resources.length; i++) {
            oo.writeUTF(this.resources[i].name);
            String path = this.resources[i].path;
            if (path == null) {
                oo.writeByte(0x00);
            } else {
                oo.writeByte(0x01);  
                oo.writeUTF(path);                
            }
        }
    }
    
    /**
    *  This method restores a serialized value of this class from the specified
    *  ObjectInput.
    */
    public void restore(ObjectInput oi) throws ClassNotFoundException, IOException {
        // at this point, we assume there's only one version, so no test
        oi.readByte();
        this.name = oi.readUTF();
        // Any byte other than 1 means no version string follows.
        if (oi.readByte() == 0x01) {
            this.mVersion = oi.readUTF();
        }
        byte numSystemIDs = oi.readByte();
        this.systemIDs = new String[numSystemIDs];
        for (int i = 0; i < numSystemIDs; i++) {
            this.systemIDs[i] = oi.readUTF();
        }
        byte langType = oi.readByte();
        // A code outside 0 to 4 reads no string and leaves language as it was.
        switch (langType) {
            case 0x00:
                this.language = null;
                break;
            case 0x01:
                this.language = "English";
                break;
            case 0x02:
                this.language = "Japanese";
                break;
            case 0x03:
                this.language = oi.readUTF();
                break;
            case 0x04:
                this.language = "All";
                break;
        }
        // Any nonzero byte means a root string follows.
        if (oi.readByte() != 0x00) {
            this.root = oi.readUTF();
        }
        short numResources = oi.readShort();
        this.resources = new Resource[numResources];
        for (int i = 0; i < numResources; i++) {
            String name = oi.readUTF();
            String path = null;
            if (oi.readByte() != 0x00) {
                path = oi.readUTF();
            }
            this.resources[i] = new Resource(name, path);
        }
    }
    
    /*************************************************************************
     ** Printing Section
     ************************************************************************/

    /**
    *  This method converts this generic extension to a readable form.
    */
    public void toFormattedString(StringBuffer sb, int level, boolean shortForm) {
        // Every item is appended with a trailing comma, and the last comma is cut off at the end.
        // For example, name "X" with MathematicaVersion "10+" gives
        // {"X",MathematicaVersion->"10+"}, and with no options set the result is just {"X"}.
        sb.append("{\"");
        sb.append(this.name);
        sb.append("\",");
        if (this.mVersion != null) {
            sb.append(shortForm?GENEXT_MATHEMATICAVERSION_SHORT:GENEXT_MATHEMATICAVERSION);
            sb.append("->\"");
            sb.append(this.mVersion);
            sb.append("\",");
        }
        if (this.systemIDs.length > 0) {
            sb.append(shortForm?GENEXT_SYSTEMID_SHORT:GENEXT_SYSTEMID);
            sb.append("->");
            // A single ID is written without braces, a form the parser also accepts.
            if (this.systemIDs.length == 1) {
                sb.append("\"");
                sb.append(this.systemIDs[0]);
                sb.append("\",");
            } else {
                sb.append("{");
                for (int i = 0; i < this.systemIDs.length; i++) {
                    sb.append("\"");
                    sb.append(this.systemIDs[i]);
                    sb.append("\",");
                }
                // Drops the comma after the last ID before the list is closed.
                sb.setLength(sb.length() - 1);
                sb.append("},");
            }
        }
        if (this.language != null) {
            sb.append(shortForm?GENEXT_LANGUAGE_SHORT:GENEXT_LANGUAGE);
            sb.append("->\"");
            sb.append(this.language);
            sb.append("\",");
        }
        if (this.root != null) {
            sb.append(shortForm?GENEXT_ROOT_SHORT:GENEXT_ROOT);
            sb.append("->\"");
            sb.append(this.root);
            sb.append("\",");
        }
        if (this.resources.length > 0) {
            sb.append(shortForm?GENEXT_RESOURCES_SHORT:GENEXT_RESOURCES);
            sb.append("->{");
            for (int i = 0; i < this.resources.length; i++) {
                Resource rsrc = resources[i];
                if (rsrc.path == null) {
                    sb.append("\"");
                    sb.append(rsrc.name);
                    sb.append("\",");
                } else {
                    sb.append("{\"");
                    sb.append(rsrc.name);
                    sb.append("\",\"");
                    sb.append(rsrc.path);
                    sb.append("\"},");
                }
            }
            sb.setLength(sb.length() - 1);
            sb.append("},");
        }
        // Removes the trailing comma of the last item, which is the one after the name when no
        // option is set.
        sb.setLength(sb.length() - 1);
        sb.append("}");
    }
}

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

/*
 @start_java_doc@
 This class holds information for kernel extensions. A kernel extension is a
 Mathematica package. The extension properties that can be associated with
 these reside in the additional properties MathematicaVersion, SystemID,
 Language, Root, Context and Symbols.

 MathematicaVersion - The Mathematica versions for which
 this data set can be loaded.

 SystemID - On which platforms and architectures the data set
 can be used.

 Language - The language that Mathematica must
 be using in order for the extension to be used.
 Contexts - A list of contexts that should be made available
 for the application. If there is exactly one of these,
 it can be listed as a string, otherwise it must be a list.
 Symbols - A list of symbols that should be made available
 for the application. A single symbol may be listed as a string.

 Unless specified otherwise, the kernel package files will exist in the
 application directory structure with a common root. The root is assumed
 to be the "Kernel" directory.

 @end_java_doc@
*/
public class KernelExtension extends Extension {

    /**
    *  This class represents a fully-specified context.
    */
    public static class AppContext {
        /**
         *  This variable holds the name of a context that should be exported
         *  to the global context when a kernel extension of this type is
         *  loaded.
         */
        String context;

        /**
         *  If non-null, then this variable holds the name of the file which
         *  needs to be loaded in order to acquire the definitions for the
         *  symbols in the associated context.
         */
        String loadFilePath;

        /**
         *  This is the basic constructor of this class.
         *
         *  @param  context     A string containing the name of the context for
         *                      which the definitions are to be made available
         *                      to the kernel.
         *  @param  loadFilePath    A string containing the name of the file
         *                      which contains the definitions associated with
         *                      the context. If null, then it is assumed no
         *                      file is necessary.
         */
        public AppContext(String context, String loadFilePath) {
            this.context = context;
            this.loadFilePath = loadFilePath;
        }
    }

    /**
     * Each of these stays null or empty when its rule is absent from the expression.
     */
    public String  mVersion = null;
    public String[] systemIDs = new String[0];
    public String root = null;
    public String language = null;

    /**
     * Contexts and symbols start empty, so lookups return false or null until the expression
     * supplies them.
     */
    AppContext[] contexts = new AppContext[0];

    String[] symbols = new String[0];

    /**
     * Used by getRoot when no Root rule is given.
     */
    final public static String DEFAULT_KERN_ROOT = "Kernel";
    
    /**
     * getName returns this, and toFormattedString writes it, or KERNEXT_SHORT when shortForm is true.
     */
    final public static String KERNEXT = "Kernel";
    final public static String KERNEXT_OLD = "Application";

    public final static String KERNEXT_SHORT = "K";
    public final static String KERNEXT_ROOT = "Root";
    public final static String KERNEXT_ROOT_SHORT = "R";
    public final static String KERNEXT_MATHEMATICAVERSION = "MathematicaVersion";
    public final static String KERNEXT_MATHEMATICAVERSION_SHORT = "MV";
    public final static String KERNEXT_SYSTEMID = "SystemID";
    public final static String KERNEXT_SYSTEMID_SHORT = "S";
    public final static String KERNEXT_LANGUAGE = "Language";
    public final static String KERNEXT_LANGUAGE_SHORT = "L";
    /**
     * The Context option accepts three spellings: C, Context and Contexts.
     */
    public final static String KERNEXT_CONTEXT = "Context";
    public final static String KERNEXT_CONTEXT_OLD = "Contexts";
    public final static String KERNEXT_CONTEXT_SHORT = "C";
    public final static String KERNEXT_SYMBOLS = "Symbols";
    public final static String KERNEXT_SYMBOLS_SHORT = "SY";
    
    
    /***** serialization support ***********************************************/
    /**
        This is the version code of the current serialization format.
    */
    private static final int SERIALIZATION_VERSION_CODE = 4;

    // no argument constructor used by serialization software
    public KernelExtension() {
        
    }

    /**
     * Parses {type, key -> value, ...}. Part 1 is not read here, and every later part must be a
     * rule, else code 152 is raised. Unknown keys are ignored, and a repeated key keeps its last
     * value.
     */
    KernelExtension(MNormal kernExt, String piFileLocation)  throws PacletInfoException {
        try {
            int len = kernExt.length();

            for (int i = 2; i <= len; i++) {
                MExpr fragment = kernExt.part(i);
                // each fragment must be a rule
                if (!fragment.head().sameQ(MExpr.RULEexpr)) throw new PacletInfoException(PacletInfoException.MALFORMED_KERN_EXT_RULE, piFileLocation);

                String fragType = Utils.trimQuotes(fragment.part(1).toString());
                MExpr fragData = fragment.part(2);
                if (fragType.equals(KERNEXT_ROOT_SHORT) || fragType.equals(KERNEXT_ROOT)) {
                    // Root must be an MString. Otherwise the cast fails and the error is reported
                    // as code 143.
                    this.root = ((MString) fragData).toJavaString();
                }
                else if (fragType.equals(KERNEXT_MATHEMATICAVERSION_SHORT) || fragType.equals(KERNEXT_MATHEMATICAVERSION)) {
                    this.mVersion = Utils.trimQuotes(fragData.toString());
                }
                else if (fragType.equals(KERNEXT_SYSTEMID_SHORT) || fragType.equals(KERNEXT_SYSTEMID)) {
                    // A single ID may be a string or a symbol, and a list gives one entry per
                    // element. Any other form leaves systemIDs unchanged.
                    if (fragData instanceof MString || fragData instanceof MSymbol) {
                        this.systemIDs = new String[] { Utils.trimQuotes(fragData.toString()) };
                    }
                    else if (fragData.head().sameQ(MExpr.LISTexpr)) {
                        int num = fragData.length();
                        this.systemIDs = new String[num];
                        for (int j = 0; j < num; j++)
                            this.systemIDs[j] = Utils.trimQuotes(fragData.part(j + 1).toString());
                    }
                }
                else if (fragType.equals(KERNEXT_LANGUAGE_SHORT) || fragType.equals(KERNEXT_LANGUAGE)) {
                    this.language = Utils.trimQuotes(fragData.toString());
                }
                else if (fragType.equals(KERNEXT_CONTEXT_SHORT) || fragType.equals(KERNEXT_CONTEXT) || fragType.equals(KERNEXT_CONTEXT_OLD)) {
                    // A bare string gives one context with no load file. A list may mix "ctx" and
                    // {"ctx","file"} entries. Any other form raises code 160.
                    if (fragData instanceof MString) {
                        this.contexts = new AppContext[1];
                        this.contexts[0] = new AppContext(((MString) fragData).toJavaString(), null);
                    } else if (!fragData.head().sameQ(MExpr.LISTexpr)) {
                            throw new PacletInfoException(PacletInfoException.MALFORMED_KERN_EXT_CONTEXT, piFileLocation);
                    } else {
                        MExpr contextList = fragData;
                        this.contexts = new AppContext[contextList.length()];
                        for (int j = 0; j < contextList.length(); j++) {
                            MExpr ctx = contextList.part(j + 1);
                            String ctxtName;
                            String ctxtFile;
                            if (ctx instanceof MString) {
                                ctxtName = ((MString) ctx).toJavaString();
                                ctxtFile = null;
                            } else if (!ctx.head().sameQ(MExpr.LISTexpr) || ctx.length() != 2) {
                                throw new PacletInfoException(PacletInfoException.MALFORMED_KERN_EXT_CONTEXT, piFileLocation);
                            } else {
                                ctxtName = ((MString) ctx.part(1)).toJavaString();
                                ctxtFile = ((MString) ctx.part(2)).toJavaString();
                            }
                            this.contexts[j] = new AppContext(ctxtName, ctxtFile);
                        }
                    }
                } 
                else if (fragType.equals(KERNEXT_SYMBOLS_SHORT) || fragType.equals(KERNEXT_SYMBOLS)) {
                    // A bare string gives one symbol. In a list, strings lose their quotes while
                    // symbols keep their printed name, and any other element raises code 161.
                    if (fragData instanceof MString) {
                        this.symbols = new String[1];
                        this.symbols[0] = Utils.trimQuotes(fragData.toString());
                    } 
                    else if (!fragData.head().sameQ(MExpr.LISTexpr)) {
                        throw new PacletInfoException(PacletInfoException.MALFORMED_KERN_EXT_SYMBOL, piFileLocation);
                    } 
                    else {
                        MExpr symbolList = fragData;
                        this.symbols = new String[symbolList.length()];
                        for (int j = 0; j < symbolList.length(); j++) {
                            MExpr sym = symbolList.part(j + 1);
                            if (sym instanceof MString) {
                                this.symbols[j] = Utils.trimQuotes(sym.toString());
                            }
                            else if (sym instanceof MSymbol) {
                                this.symbols[j] = sym.toString();
                            } else {
                                throw new PacletInfoException(PacletInfoException.MALFORMED_KERN_EXT_SYMBOL, piFileLocation);
                            }
                        }
                    }
                }
            }
        } catch (PacletInfoException pie) {
            // Rethrown unchanged so codes 152, 160 and 161 are not replaced by 143.
            throw pie;
        } catch (Exception e) {
            // Other failures, such as a cast to MString on a non-string, become code 143.
            throw new PacletInfoException(PacletInfoException.MALFORMED_KERN_EXT, piFileLocation);
        }
    }


    /**
     *  This method returns the name of the extension type. For kernel 
     *  extensions, the type is Kernel.
     *
     *  @return Returns "Kernel".
     */
    public String getName() {
        // Always the fixed type name, never anything read from the expression.
        return KERNEXT;
    }
    

    /**
     *  This method returns the Mathematica versions for which this kernel
     *  extension is compatible.
     *
     *  @return Returns the version string for the Mathematica version for
     *          which this kernel extension is compatible.
     */
    public String getMathematicaVersion() {
        return this.mVersion;
    }

    /**
     *  This method returns the system IDs for which this kernel extension is
     *  compatible, assuming that this information is available.
     *
     *  @return Returns a list of the system IDs with which this kernel
     *          extension is compatible, assuming that this information is
     *          available. Otherwise, an empty array is returned.
     */
    public String[] getSystemIDs() {
        // Returns the field array itself, not a copy.
        return this.systemIDs;
    }

    /**
     *  This method returns the language for which this kernel extension is
     *  compatible.
     *
     *  @return Returns the name of the language for which this kernel
     *          extension is compatible, assuming that this information is
     *          available. Otherwise, null is returned.
     */
    public String getLanguage() {
        return this.language;
    }

    /**
     *  This method returns the directory, relative to the data directory,
     *  representing the directory tree under which all of the kernel
     *  information associated with this extension is stored.
     *
     *  @return Returns the directory, relative to the data directory,
     *          representing the directory tree under which all of the kernel
     *          information associated with this extension is stored.
     */
    public String getRoot() {
        // Without a Root rule, the package files are looked for under "Kernel".
        return (this.root != null) ? this.root : DEFAULT_KERN_ROOT;
    }

    /**
     * Perform any system-dependent operations that must be completed before
     * using this extension with the Mathematica kernel.
     */
    public void attach() {

    }

    /**
     *  This method tests to see if the specified context is represented
     *  by this kernel extension.
     *
     *  @param  ctxt    The name of the context in question.
     *
     *  @return Returns true if the specified context is represented by this
     *          kernel extension. Otherwise, it returns false.
     */
    public boolean hasContext(String ctxt) {
        for (int i = 0; i < this.contexts.length; i++) {
            // Context names are compared exactly, including case.
            if (this.contexts[i].context.equals(ctxt)) {
                return true;
            }
        }
        return false;
    }

    /**
     *  This method returns the path, relative to the directory tree returned
     *  by getRoot(), under which the package file that initializes the
     *  specified context will be found.
     *
     *  @param  ctxt    The name of a context in question.
     *
     *  @return Returns the path to the initializing package for the specified
     *          context, if it can be found. Otherwise, it returns null.
     */
    public String getContextPath(String ctxt) {
        // Returns null both when the context is absent and when it has no load file. Use
        // hasContext to tell these two cases apart.
        for (int i = 0; i < this.contexts.length; i++) {
            if (this.contexts[i].context.equals(ctxt)) {
                return this.contexts[i].loadFilePath;
            }
        }
        return null;
    }

    /**
     *  This method returns an array containing all of the contexts
     *  associated with this kernel extension.
     *
     *  @return Returns an array containing the names of all of the contexts
     *          associated with this kernel extension.
     */
    public String[] getContexts() {
        // A fresh array is built here, while getSymbols returns the field itself.
        String[] ctxts = new String[this.contexts.length];
        for (int i = 0; i < this.contexts.length; i++) {
            ctxts[i] = this.contexts[i].context;
        }
        return ctxts;
    }

    /**
     *  This method returns an array containing all the symbols
     *  associated with this kernel extension.
     */
    public String[] getSymbols() {
        return this.symbols;
    }


    /*************************************************************************
     ** Serialization Section
     ************************************************************************/

    /**
    *  This method serializes a value of this class into the specified
    *  ObjectOutput.
    */
    public void serialize(ObjectOutput oo) throws IOException {
        // Layout: version byte, presence byte plus version string, ID count as one byte, language
        // code, presence byte plus root, context count as a short with each name and a presence
        // byte plus file, then the symbol count as a short and the names. restore reads fields in
        // this same order.
        oo.writeByte(SERIALIZATION_VERSION_CODE);
        
        if (this.mVersion == null) {
            oo.writeByte(0x00);
        } else {
            oo.writeByte(0x01);
            oo.writeUTF(this.mVersion);
        }
        
        // The count is cast to one byte and read back as a signed byte, so it must stay under 128.
        oo.writeByte((byte)this.systemIDs.length);
        for (int i = 0; i < this.systemIDs.length; i++) {
            oo.writeUTF(this.systemIDs[i]);
        }
        
        // These codes must agree with restore: 0 none, 1 English, 2 Japanese, 4 All, and 3
        // followed by the string for any other language.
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
        
        // Both counts are written as shorts and read back by readShort, so each must stay under
        // 32768.
        oo.writeShort((short)this.contexts.length);
        for (int i = 0; i < this.contexts.length; i++) {
            oo.writeUTF(this.contexts[i].context);
            String path = this.contexts[i].loadFilePath;
            if (path == null) {
                oo.writeByte(0x00);
            } else {
                oo.writeByte(0x01);  
                oo.writeUTF(path);                
            }
        }

        oo.writeShort((short)this.symbols.length);
        for (int i = 0; i < this.symbols.length; i++) {
            oo.writeUTF(this.symbols[i]);
        }
    }
    
    /**
    *  This method restores a serialized value of this class from the specified
    *  ObjectInput.
    */
    public void restore(ObjectInput oi) throws ClassNotFoundException, IOException {
        // Only SERIALIZATION_VERSION_CODE (4) is accepted.
        int serializationCode = oi.readByte();
        if(serializationCode != SERIALIZATION_VERSION_CODE){
            throw new InvalidClassException("A KernelExtension object was stored in a format that is not compatible with this version of the PacletManager.");
        }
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
        short numContexts = oi.readShort();
        this.contexts = new AppContext[numContexts];
        for (int i = 0; i < numContexts; i++) {
            String context = oi.readUTF();
            String loadFilePath = null;
            if (oi.readByte() != 0x00) {
                loadFilePath = oi.readUTF();
            }
            this.contexts[i] = new AppContext(context, loadFilePath);
        }

        if (serializationCode > 3) {
            short numSymbols = oi.readShort();
            this.symbols = new String[numSymbols];
            for (int i = 0; i < numSymbols; i++) {
                this.symbols[i] = oi.readUTF();
            }
        }
    }

    /*************************************************************************
     ** Printing Section
     ************************************************************************/

    /**
    *  This method converts this kernel extension to a readable form.
    */
    public void toFormattedString(StringBuffer sb, int level, boolean shortForm) {
        // Every item ends in a comma that is trimmed at the end. With shortForm true and root "Src",
        // the result is {"K",R->"Src"}.
        sb.append("{\"");
        sb.append(shortForm?KERNEXT_SHORT:KERNEXT);
        sb.append("\",");
        if (this.root != null) {
            sb.append(shortForm?KERNEXT_ROOT_SHORT:KERNEXT_ROOT);
            sb.append("->\"");
            sb.append(this.root);
            sb.append("\",");
        }
        if (this.mVersion != null) {
            sb.append(shortForm?KERNEXT_MATHEMATICAVERSION_SHORT:KERNEXT_MATHEMATICAVERSION);
            sb.append("->\"");
            sb.append(this.mVersion);
            sb.append("\",");
        }
        if (this.systemIDs.length > 0) {
            sb.append(shortForm?KERNEXT_SYSTEMID_SHORT:KERNEXT_SYSTEMID);
            sb.append("->");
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
                sb.setLength(sb.length() - 1);
                sb.append("},");
            }
        }
        if (this.language != null) {
            sb.append(shortForm?KERNEXT_LANGUAGE_SHORT:KERNEXT_LANGUAGE);
            sb.append("->\"");
            sb.append(this.language);
            sb.append("\",");
        }
        if (this.contexts.length > 0) {
            // Outer braces are left off only for one context with no file. A lone {"ctx","file"}
            // written without them would be parsed back as two contexts, "ctx" and "file".
            boolean multipleContexts =
                (this.contexts.length > 1) || (this.contexts[0].loadFilePath != null);
            sb.append(shortForm?KERNEXT_CONTEXT_SHORT:KERNEXT_CONTEXT);
            sb.append("->");
            if (multipleContexts) {
                sb.append("{");
            }
            for (int i = 0; i < this.contexts.length; i++) {
                AppContext ctx = this.contexts[i];
                if (ctx.loadFilePath == null) {
                    sb.append("\"");
                    sb.append(ctx.context);
                    sb.append("\",");
                } else {
                    sb.append("{\"");
                    sb.append(ctx.context);
                    sb.append("\",\"");
                    sb.append(ctx.loadFilePath);
                    sb.append("\"},");
                }
            }
            // Removes the comma after the last context; the comma that ends the rule is added back
            // below.
            sb.setLength(sb.length() - 1);
            if (multipleContexts) {
                sb.append("}");
            }
            sb.append(",");
        }
        if (this.symbols.length > 0) {
            boolean multipleSymbols =
                (this.symbols.length > 1);
            sb.append(shortForm?KERNEXT_SYMBOLS_SHORT:KERNEXT_SYMBOLS);
            sb.append("->");
            if (multipleSymbols) {
                sb.append("{");
            }
            // Symbols are written without quotes.
            for (int i=0; i < this.symbols.length; i++) {
                sb.append(this.symbols[i]);
                sb.append(",");
            }
            sb.setLength(sb.length() - 1);
            if (multipleSymbols) {
                sb.append("}");
            }
            sb.append(",");
        }
        // Drops the comma after the last item, or after the type name when nothing else is set,
        // giving {"Kernel"}.
        sb.setLength(sb.length() - 1);
        sb.append("}");
    }
}

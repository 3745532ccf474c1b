/*
 * Reports problems finding, parsing or validating PacletInfo data, with codes in the 100s grouped
 * by tens: name, version, location, expression structure, extensions, extension rules, kernel
 * contexts and symbols, and resources. getMessage turns a code into a sentence around the stored
 * text, usually the PacletInfo.m path or URL and sometimes a paclet name. Codes live in the
 * inherited code field, so a coded instance is built through the (int, String) constructor, as
 * PacletFactory and PacletInfoFilter do.
 */
package com.fenvetra.paclet;

/**
 * Exception subclass for validation errors on PacletInfo data.
 */
public class PacletInfoException extends PacletException {

    public static final int NO_NAME                 = 101;

    public static final int NO_VERSION_NUMBER       = 110;
    public static final int BAD_VERSION_NUMBER      = 111;

    public static final int NOT_FOUND               = 120;

    public static final int BAD_PACLET_ELEMENT     = 130;
    public static final int BAD_EXPRESSION         = 131;
    /**
     * PacletInfoFilter raises this for any node whose head is not Paclet, PacletGroup or
     * PacletSite.
     */
    public static final int BAD_HEAD               = 132;
    public static final int PARSING_ERROR          = 133;
    /**
     * PacletFactory.createPacletInfos uses UNKNOWN_PARSING_ERROR when the filter stored an
     * exception that is not a PacletInfoException, and NO_PACLET_INFO_DATA when no Paclet
     * expression was collected.
     */
    public static final int UNKNOWN_PARSING_ERROR  = 134;
    public static final int NO_PACLET_INFO_DATA    = 135;

    public static final int MALFORMED_EXTENSION    = 140;
    public static final int MALFORMED_DOC_EXT      = 141;
    public static final int MALFORMED_RES_EXT      = 142; 
    public static final int MALFORMED_KERN_EXT     = 143;
    public static final int MALFORMED_GEN_EXT      = 144;
    public static final int MALFORMED_DEMO_EXT     = 145;

    public static final int MALFORMED_DOC_EXT_RULE  = 150;
    public static final int MALFORMED_RES_EXT_RULE  = 151; 
    public static final int MALFORMED_KERN_EXT_RULE = 152;
    public static final int MALFORMED_GEN_EXT_RULE  = 153;
    public static final int MALFORMED_DEMO_EXT_RULE = 154;
    
    public static final int MALFORMED_KERN_EXT_CONTEXT = 160;
    public static final int MALFORMED_KERN_EXT_SYMBOL  = 161;

    public static final int MALFORMED_DOC_RESOURCE     = 170;
    public static final int MALFORMED_DEMO_RESOURCE    = 171;

    /* serial version ID */
    static final long serialVersionUID = 12345678912345L;


    /**
     * Mirrors the parent constructor: the text becomes the base message and the inherited code is
     * set afterwards.
     */
    public PacletInfoException(int code, String msgPart2) {
        this(msgPart2);
        this.code = code;
    }

    /**
     * Leaves the code at -1, so getMessage returns the message unchanged through both default
     * branches.
     */
    public PacletInfoException(String msg) {
        super(msg);
    }

    public PacletInfoException(String msg, Throwable t) {
        super(msg, t);
    }

    /**
     * Each super.getMessage() call runs PacletException.getMessage, which switches on the same
     * code; because 101 to 171 match none of its cases, it falls through to the raw message.
     * Reusing a value from 0 to 14 here would nest the parent's sentence inside this one, and a
     * code from 0 to 14 set on this class gets the parent's wording through the default branch.
     */
    public String getMessage() {
        switch (code) {
            // The only sentence that ignores the stored text.
            case NO_NAME:                           return "Paclet Name is missing.";
            // The version codes expect a paclet name as the stored text, while most later codes
            // expect a file path.
            case NO_VERSION_NUMBER:                 return "VersionNumber is missing or not numeric in paclet named "+super.getMessage();
            case BAD_VERSION_NUMBER:                return "VersionNumber does not have the correct form of digits separated by periods in paclet named "+super.getMessage();
            // createPaclets stores the absolute path of the given file or directory here.
            case NOT_FOUND:                         return "PacletInfo.m file not found in "+super.getMessage();
            case BAD_PACLET_ELEMENT:                return "Invalid element in PacletGroup (not a Paclet expression) in "+super.getMessage();
            case BAD_EXPRESSION:                    return "Invalid expression in "+super.getMessage();
            case BAD_HEAD:                          return "Illegal expression (head is not Paclet) in PacletInfo.m file "+
                                                           super.getMessage();
            // The stored text is returned as is because createPacletInfos already builds the whole
            // sentence, including character position, line and column.
            case PARSING_ERROR:                     return super.getMessage();
            case UNKNOWN_PARSING_ERROR:             return "Parsing error in PacletInfo.m file "+super.getMessage()+". Illegal format.";
            case NO_PACLET_INFO_DATA:               return "No paclet information could be extracted from PacletInfo.m file "+super.getMessage();
            case MALFORMED_EXTENSION:               return "Error in Extension specification in PacletInfo.m file "+super.getMessage();
            case MALFORMED_DOC_EXT:                 return "Error in Documentation extension in PacletInfo.m file "
                                                            +super.getMessage();
            case MALFORMED_RES_EXT:                 return "Error in Resource extension in PacletInfo.m file "
                                                            +super.getMessage();
            case MALFORMED_KERN_EXT:                return "Error in Kernel extension in PacletInfo.m file "+
                                                           super.getMessage();            
            case MALFORMED_GEN_EXT:                 return "Error in extension in PacletInfo.m file "+
                                                           super.getMessage();            
            case MALFORMED_DEMO_EXT:                 return "Error in Demonstration extension in PacletInfo.m file "+
                                                           super.getMessage();                                                             
            // The rule variants append a fixed reminder that extension elements must be rules.
            case MALFORMED_DOC_EXT_RULE:            return "Invalid Documentation extension in PacletInfo.m file "
                                                            +super.getMessage()+". Elements of extensions must be rules.";
            case MALFORMED_RES_EXT_RULE:            return "Invalid Resource extension in PacletInfo.m file "
                                                            +super.getMessage()+". Elements of extensions must be rules.";
            case MALFORMED_KERN_EXT_RULE:           return "Invalid Kernel extension in PacletInfo.m file "+
                                                    super.getMessage()+". Elements of extensions must be rules.";                        
            case MALFORMED_GEN_EXT_RULE:            return "Invalid extension in PacletInfo.m file "+
                                                    super.getMessage()+". Elements of extensions must be rules.";            
            case MALFORMED_DEMO_EXT_RULE:           return "Invalid Demonstration extension in PacletInfo.m file "+
                                                    super.getMessage()+". Elements of extensions must be rules.";                                            
            case MALFORMED_KERN_EXT_CONTEXT:        return "Bad Context in Kernel resource in PacletInfo.m file "+
                                                           super.getMessage();            
            case MALFORMED_KERN_EXT_SYMBOL:         return "Bad Symbol specification in Kernel resource in PacletInfo.m file "+
                                                           super.getMessage();            
            case MALFORMED_DOC_RESOURCE:            return "Error in Documentation resource specification in PacletInfo.m file "+
                                                           super.getMessage();                                                                        
            case MALFORMED_DEMO_RESOURCE:           return "Error in Demonstration resource specification in PacletInfo.m file "+
                                                           super.getMessage();                                                                        
            default: return super.getMessage();
        }
    }

}

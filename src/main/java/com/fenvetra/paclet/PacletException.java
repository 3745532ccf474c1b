/*
 * Pairs an exception message with a numeric code for paclet operations. When the code matches one
 * of the constants here, getMessage places the stored text, a paclet name or directory path,
 * inside a fixed sentence for that case; otherwise the stored text comes back as given. The
 * two-argument constructors set no code, and the subclass for PacletInfo data reuses the code
 * field with its own, higher values.
 */
package com.fenvetra.paclet;

/**
 * Exception subclass for internal errors from paclet-related operations.
 */
public class PacletException extends Exception {
   
    
    /**
     * Zero is a real code, so the unset marker in the code field is -1 rather than 0.
     */
    public static final int INSTALLING_DUPLICATE       = 0;

    public static final int DOC_EXTENSION_MISSING      = 1;
    public static final int MALFORMED_SYSTEMDOCS_PACLET= 2;


    public static final int PACLET_NOT_INSTALLED       = 10;
    public static final int PACLET_NOT_INSTALLED2      = 11;

    public static final int CANNOT_UNINSTALL_SYSTEM_PACLET =  12;
    public static final int COULD_NOT_BE_DELETED = 13;
    public static final int COULD_NOT_BE_DELETED_SYSTEMDOCS = 14;
    

    /**
     * Stays -1 unless the (int, String) constructor runs, and -1 sends getMessage to its default
     * branch.
     */
    protected int code = -1;


    /* serial version ID */
    static final long serialVersionUID = 123456789L;



    public PacletException(int code, String msgPart2) {
        this(msgPart2);
        this.code = code;
    }


    public PacletException(String msg) {
        super(msg);
    }


    public PacletException(String msg, Throwable t) {
        super(msg, t);
    }




    /**
     * Every case except INSTALLING_DUPLICATE strips one trailing period from the stored text
     * before adding its own, so a name given as "Foo." yields "...named Foo is malformed." rather
     * than a doubled period.
     */
    public String getMessage() {
    	switch (code) {
            case INSTALLING_DUPLICATE:  return "Attempting to install a duplicate of the already-installed paclet named "+super.getMessage()+
                                               " This is not a serious error, but it suggests that cached paclet data "+
                                               "does not accurately reflect the installed paclets. "+
                                               "Try calling RebuildPacletData[].";
            case DOC_EXTENSION_MISSING:  return "System documentation paclet named "+trimTrailingPeriod(super.getMessage())+" is malformed."
                                               +" It has no Documentation extension.";
            case MALFORMED_SYSTEMDOCS_PACLET: return "System documentation paclet named "+trimTrailingPeriod(super.getMessage())+" is malformed.";
            case PACLET_NOT_INSTALLED:  return "Cannot remove paclet named "+trimTrailingPeriod(super.getMessage())+" because it has not been installed.";
            case PACLET_NOT_INSTALLED2: return "Cannot perform the requested operation on the paclet named "+trimTrailingPeriod(super.getMessage())
                                                +" because it has not been installed.";
            case CANNOT_UNINSTALL_SYSTEM_PACLET: return "Paclet named "+trimTrailingPeriod(super.getMessage())+
                                                " was bundled in the original Mathematica layout and cannot be uninstalled.";
            case COULD_NOT_BE_DELETED: return "The paclet directory "+trimTrailingPeriod(super.getMessage())+" could not be completely removed. "+
                                                "It might have files open in the current Mathematica session. "+
                                                "The directory will be automatically deleted the next time Mathematica starts up.";
            case COULD_NOT_BE_DELETED_SYSTEMDOCS: return "The system documentation paclet named "+
                                                trimTrailingPeriod(super.getMessage())+
                                                " could not be completely removed. "+
                                                "It might have files open in the current Mathematica session.";
            default: return super.getMessage();
        }
    }
    
    public int getCode() { return code; }
    
    
    /**
     * Precondition: s is non-null, so any exception whose code selects a trimming case needs a
     * non-null message; only one period is removed, e.g. "a.." becomes "a.".
     */
    private String trimTrailingPeriod(String s) {
        if (s.endsWith(".")) return s.substring(0,s.length()-1);
        return s;
    }
    
}

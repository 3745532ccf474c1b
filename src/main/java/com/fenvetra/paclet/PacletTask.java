package com.fenvetra.paclet;

import java.io.File;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

/**
 * Class for performing PacletPacker operations inside of an Ant script.
 * Packs, unpacks or lists a paclet.
 * Can be invoked with:
 * 
 * 1. dest and src attributes specifying the item to be operated upon and
 *    an "operation" attribute set to "unpack" or "list".  If the value of the 
 *    operation is neither "unpack" nor "list", the default is to pack from the
 *    contents of the source dir/file into a .paclet file in the destination dir.
 * 2. a nested <fileset dir="some directory" includes="some file pattern"> element
 *    whose included files under the baseDir are packed into the paclet named by
 *    the PacletInfo.m file that was brought in either via the src attribute or
 *    by the file pattern.
 */
public class PacletTask extends Task {

    /* Operation constants */
    private static final int PACK = 0;
    private static final int UNPACK = 1;
    private static final int LIST = 2;

    /** The operation to perform. Must be one of PACK, UNPACK or LIST. */
    private int operation;
    
    /** Destination dir: for the .paclet file (pack) or for the unpacked contents (unpack) */
    private File dest;
    
    /** Source: a .paclet file (for unpack and list), or files and dirs to pack. */
    private Vector source;   // java.io.File objects
    
    /** Nested filesets */
    private Vector filesets; // FileSet objects
    
    private boolean verbose;
    
    private boolean trace;
    

    /* ========================================================================
     * PUBLIC API
     * ======================================================================== */

    public PacletTask() {
        reset();
    }
    
    /**
     * Sets the operation attribute
     * @param op "pack", "unpack" or "list"
     */
    public void setOperation(String op) {
        // Matching ignores case. Any other value, including a misspelled one, selects PACK.
        if (op.equalsIgnoreCase("unpack")) {
            operation = UNPACK;
        }
        else if (op.equalsIgnoreCase("list")) {
            operation = LIST;
        }
        else {
            operation = PACK;
        }
    }


    /**
     * Allows one file or dir to be specified as a source location.
     * This may be a file or directory to pack, or a .paclet file.
     * @param file
     */
    public void setSrc(File file) {
        // Each call appends a location rather than replacing earlier ones.
        source.add(file);
    }


    /**
     * Adds a fileset element.
     */
    public void addFileset(FileSet set) {
        filesets.addElement(set);
    }


    /** @see com.fenvetra.paclet.PacletPacker#setDestination(File)
     */
    public void setDest(File destFile) {
        dest = destFile;
    }


    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public void setTrace(boolean trace) {
        this.trace = trace;
    }


    /**
     * Executes the task.
     * 
     * @throws BuildException
     */
    public void execute() throws BuildException {
        PacletPacker packer = new PacletPacker();
        packer.setVerbose(verbose);
        packer.setTrace(trace);
        // A null dest is passed through; PacletPacker then uses the current directory.
        packer.setDestination(dest);
        for (int i = 0; i < source.size(); i++) {
            packer.addSourceLocation((File)source.elementAt(i));
            if (trace) {
                System.out.println("PacletTask adding dir or file from src attribute: " + source.elementAt(i));
            }
        }
        for (int i = 0; i < filesets.size(); i++) {
            FileSet fs = (FileSet)filesets.elementAt(i);
            File baseDir = fs.getDir(getProject());
            if (trace) {
                System.out.println("PacletTask adding baseDir from a fileset: " + baseDir);
            }
            DirectoryScanner ds = fs.getDirectoryScanner(getProject());
            String files[] = ds.getIncludedFiles();
            for (int j = 0; j < files.length; j++) {
                // Each file is passed as a base/relative pair, so its path in the paclet follows
                // its path under the fileset dir. PacletPacker.pack() decides whether that base is
                // flattened into the root.
                packer.addSourceLocation(baseDir, files[j]);
                if (trace) {
                    System.out.println("PacletTask adding file from a fileset:    " + files[j]);
                }
            }
        }
        try {
            switch(operation) {
            case PACK:   packer.pack();   break;
            case UNPACK: packer.unpack(); break;
            case LIST:   packer.list();   break;
            }
        }
        catch (Exception e) {
            // Every failure, checked or unchecked, reaches Ant as a BuildException tied to this
            // task's location in the build file.
            throw new BuildException(e, getLocation());
        }
        finally {
            // Resetting in finally clears attributes and filesets even after a failure, so a
            // reused task never carries sources into its next execution.
            reset();
        }
    }


    private void reset() {
        operation = PACK;
        dest = null;
        source = new Vector();
        filesets = new Vector();
        verbose = false;
        trace = false;
    }

}

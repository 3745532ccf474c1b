package com.fenvetra.paclet;

import com.fenvetra.paclet.client.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Stack;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Class for packaging Mathematica code and resources in a Paclet archive. 
 * 
 * Usage example:
 * 
 *   PacletPacker packer = new PacletPacker();
 *   packer.setDestination("f:\\paclets\\build");   
 *   packer.addSourceLocation("f:\\paclets\\MyPaclet\\PacletInfo.m");
 *   File f = packer.pack();
 * 
 * @see com.fenvetra.paclet.IPacletInfo
 */
public class PacletPacker {

    /**
     * Printed as-is by the -version option.
     */
    private static double versionNumber = 0.1;

    private static final int PACK = 0;
    private static final int UNPACK = 1;
    private static final int LIST = 2;
    
    private boolean verbose;
    private boolean trace;
    
    /** Source locations to include in the paclet.  These may be
      * files or directories.  The direct contents of the directory
      * holding the PacletInfo.m file are added as its siblings
      * at the top of the paclet.
      */
    Vector locations;  // BaseChildPair

    /** Dirs added to the archive.  Needed to avoid adding any duplicates,
     *  which would cause an exception to be thrown.
     */
    HashSet addedDirs;   // String
    
    File dest;   // destination directory for the paclet file or for unpacking
    
    /**
     * Zero-length array passed to toArray only so the result is typed String[].
     */
    private static final String[] StringArrayType = new String[0]; // for typecast
    
    private static final String endCVS = File.separator + "CVS";
    private static final String midCVS = File.separator + "CVS" + File.separator;
    
    
    /* ========================================================================
     * PUBLIC API
     * ======================================================================== */

    
    /**
     * Default constructor. 
     */
    public PacletPacker() {
        // reset() also creates locations and addedDirs, which every other method expects to be
        // non-null.
        reset();
    }
    
    
    /**
     * Turns verbose logging on/off. 
     */
    public PacletPacker setVerbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    public boolean isVerbose() {
        return verbose;
    }
    
    
    /**
     * Turns trace logging on/off. 
     */
    public PacletPacker setTrace(boolean trace) {
        this.trace = trace;
        return this;
    }

    public boolean isTrace() {
        return trace;
    }
    
    
    /**
     * Add a source file or dir to the paclet. 
     * @param fileOrDir file system path
     * @return This PacletPacker object, to allow call chaining.
     */
    public PacletPacker addSourceLocation(String fileOrDir) {
        return addSourceLocation(new File(fileOrDir), "");
    }
    
    
    /**
     * Add a source file or dir to the paclet. 
     * @param fileOrDir file path
     * @return This PacletPacker object, to allow call chaining.
     */
    public PacletPacker addSourceLocation(File fileOrDir) {
        return addSourceLocation(fileOrDir, "");
    }
    
    
    /**
     * Adds a source file, or subtree of files, to include in the paclet.
     * @param childPath file path relative to baseDir
     * @return This PacletPacker object, to allow call chaining.
     */
    public PacletPacker addSourceLocation(File baseDir, String childPath) {
        if (childPath == null) {
            // pack() calls childPath.equals(""), which would throw on null.
            childPath = "";  // pack() tests for this; also allows convenient String typing
        }
        locations.add(new BaseChildPair(baseDir, childPath));
        return this;
    }
    
    
    /**
     * Adds a source file, or subtree of files, to include in the paclet.
     * @param childPath file path relative to baseDir
     * @return This PacletPacker object, to allow call chaining.
     */
    public PacletPacker addSourceLocation(String baseDir, String childPath) {
        return addSourceLocation(new File(baseDir), childPath);
    }
    
    
    /**
     * Gets the locations in the source tree that will be packaged.
     * @return The Vector of BaseChildPair objects being used to declare those locations.
     */
    public Vector getSourceLocations() {
        // The live Vector is returned, so changes through it affect the next operation until
        // pack() replaces it with a de-duplicated copy.
        return locations;
    }
     
    
    /**
     * Sets the destination directory. 
     * @param pacletFileOrDir File system path of the directory where the new paclet is to be 
     *        created, or into which a paclet is unpacked.  The paclet file name is based
     *        on the qualified name specified by the PacletInfo.m file, plus the ".paclet" suffix.
     * @return This PacletPacker object, to allow call chaining.
     */
    public PacletPacker setDestination(String pacletFileOrDir) {
        return setDestination(new File(pacletFileOrDir));
    }
    
    
    /**
     * Sets the destination directory. 
     * @param pacletFileOrDir File pointing to the directory where the new paclet is to be 
     *        created, or into which a paclet is unpacked.  The paclet file name is based
     *        on the qualified name specified by the PacletInfo.m file, plus the ".paclet" suffix.
     * @return This PacletPacker object, to allow call chaining.
     */
    public PacletPacker setDestination(File pacletFileOrDir) {
        this.dest = pacletFileOrDir;
        return this;
    }
    
    
    /** 
     * Creates a paclet file with the set or properties specified by this PacletPacker object.
     * @return The resulting paclet file.
     * @throws FileNotFoundException
     * @throws IOException
     * @throws PacletInfoException
     */
    public File pack() throws FileNotFoundException, IOException, PacletInfoException {
        trace("Entering pack()");
        // Duplicates are dropped before anything is written, because writing the same file entry
        // twice makes ZipOutputStream throw.
        removeDuplicateSources();
        
        IPacletInfo pi = null;
        File pacletInfoDir = null;  // directory owning the PacletInfo.m file
        // Only the first location that yields a PacletInfo.m is used; the loop stops once pi is
        // set. It is recognized inside a directory location with an empty childPath, as a
        // childPath with no directory part, or as a plain file location. In the last case
        // pacletInfoDir stays null, so no directory is flattened into the root below.
        for (int i = 0; i < locations.size(); i++) {
            BaseChildPair p = (BaseChildPair)locations.elementAt(i);
            trace("Source location: " + p.baseLoc);
            if (p.baseLoc.isDirectory()) {
                if (p.childPath.equals("")) {
                    File[] contents = p.baseLoc.listFiles();
                    for (int j = 0; j < contents.length; j++) {
                        File f = contents[j];
                        if (f.isFile() && f.getName().equals("PacletInfo.m")) {
                            trace("Found PacletInfo.m file: " + f);
                            IPacletInfo[] pis = PacletFactory.createPacletInfos(f);
                            assert pis.length == 1;
                            pi = pis[0];
                            pacletInfoDir = p.baseLoc;
                        }
                    }
                }
                else {
                    File f = new File(p.baseLoc, p.childPath);
                    if (f.exists() 
                            && f.isFile() 
                            && new File(p.childPath).getParent() == null 
                            && f.getName().equals("PacletInfo.m")) 
                    {
                        trace("Found PacletInfo.m file: " + f);
                        IPacletInfo[] pis = PacletFactory.createPacletInfos(f);
                        assert pis.length == 1;
                        pi = pis[0];
                        pacletInfoDir = p.baseLoc;
                    }
                }
            }
            else {
                if (p.baseLoc.exists() && p.baseLoc.getName().equals("PacletInfo.m")) {
                    IPacletInfo[] pis = PacletFactory.createPacletInfos(p.baseLoc);
                    assert pis.length == 1;
                    pi = pis[0];
                }
            }
            if (pi != null) 
                break;
        }
        // Nothing is written without a PacletInfo.m, since the archive and root directory names
        // come from it.
        if (pi == null) 
            throw new PacletInfoException(PacletInfoException.NOT_FOUND, "any locations being packed");
        if (pacletInfoDir != null) 
            trace("PacletInfo.m directory: " + pacletInfoDir);
            
        // The root path of the paclet
        String pacletDirName = pi.getQualifiedName();
        String pacletDirEntryName = pacletDirName + "/";
        
        // Now create the final paclet Zip file
        // Use dest dir (or current directory, if not set) plus pacletName
        if (dest == null) 
            setDestination(".");
        // dest is treated as a directory. With qualified name "Foo" and dest "build" the archive
        // is "build/Foo.paclet"; an existing file of that name is overwritten.
        File destFile = new File(dest, pacletDirName + ".paclet");
        JarOutputStream pacletOut = new JarOutputStream(new FileOutputStream(destFile));
        boolean success = false;
        log("Creating paclet file: " + destFile);
        try {
            // Add the topmost paclet dir element
            zipDir(null, pacletOut, pacletDirEntryName, false);
            
            // Add each top-level file and dir to the paclet entry path
            for (int i = 0; i < locations.size(); i++) {
                BaseChildPair p = (BaseChildPair)locations.elementAt(i);
                if (p.childPath.equals("")) {
                    // A top-level file or directory
                    if (p.baseLoc.equals(pacletInfoDir)) {
                        // Skip the pacletInfoDir itself, as it will be added when its contents are
                        File[] contents = p.baseLoc.listFiles();
                        // Add contents as siblings of PacletInfo.m
                        for (int j = 0; j < contents.length; j++) {
                            File f = contents[j];
                            zipFile(f, pacletOut, pacletDirEntryName + f.getName());
                        }
                    }
                    else {
                        zipFile(p.baseLoc, pacletOut, pacletDirEntryName + p.baseLoc.getName());
                    }
                }
                else {
                    // A file in some subdir.  Create the dir if necessary, then the file.
                    File f = new File(p.baseLoc, p.childPath);
                    String entryName;
                    // Files under the PacletInfo.m directory go straight under the paclet root;
                    // files under any other base keep that base's name as a prefix. With qualified
                    // name "Foo", base "Extra" and childPath "Kernel/init.m" the entry is
                    // "Foo/Extra/Kernel/init.m".
                    if (p.baseLoc.equals(pacletInfoDir)) {
                        entryName = pathToEntryName(p.childPath);
                    }
                    else {
                        entryName = p.baseLoc.getName() + "/" + pathToEntryName(p.childPath);
                    }
                    // A location with a childPath names a single file, so its parent directory
                    // entries must be written before the file entry.
                    addParentDirs(pacletOut, pacletDirEntryName + entryName);
                    zipFile(f, pacletOut, pacletDirEntryName + entryName);
                }
            }
            success = true;
            return destFile;
        }
        finally {
            pacletOut.flush();
            pacletOut.close();
            // On any exception the partly written archive is deleted; the exception still
            // propagates to the caller.
            if (!success) {
                destFile.delete();
            }
        }
    }
    
    
    /** 
     * Extracts the contents of the paclet specified by this PacletPacker
     * object to a directory specified by the dest variable.
     * @return The first file or directory created, or null if the paclet had no entries.
     * @throws IOException
     */
    public File unpack() throws IOException, PacletInfoException {
        // Unpacking and listing take exactly one location, the archive itself.
        if (locations.size() == 0) {
            throw new IOException("No .paclet file specified");
        }
        if (locations.size() > 1) {
            throw new IOException("More than one .paclet file specified");
        }
        BaseChildPair p = (BaseChildPair)locations.elementAt(0);
        // With an empty childPath this is baseLoc itself, so a location added by path alone names
        // the .paclet file directly.
        File pacletFile = new File(p.baseLoc, p.childPath);
        if (!pacletFile.exists()) {
            throw new FileNotFoundException("Paclet file " + pacletFile.getAbsolutePath() + " not found.");
        }
        
        if (dest == null) 
            setDestination(".");
        
        log("Unpacking " + pacletFile.getName() + " into dir " + dest.getAbsolutePath());
        File newPacletDir = null;
        JarFile jarFile = new JarFile(pacletFile);
        Enumeration entries = jarFile.entries();
        try {
            while (entries.hasMoreElements()) {
                JarEntry entry = (JarEntry)entries.nextElement();
                File f = unzipEntry(jarFile, entry);
                // Only the first entry's File is kept. pack() writes the root directory first, so
                // for its archives this is the top-level paclet directory.
                if (newPacletDir == null) 
                    newPacletDir = f; // the topmost dir created
            }
        }
        finally {
            jarFile.close();
        }
        return newPacletDir;
    }
    
    
    public String[] contents() throws IOException, PacletInfoException {
        if (locations.size() == 0) {
            throw new IOException("No .paclet file specified");
        }
        if (locations.size() > 1) {
            throw new IOException("More than one .paclet file specified");
        }
        BaseChildPair p = (BaseChildPair)locations.elementAt(0);
        File pacletFile = new File(p.baseLoc, p.childPath);
        if (!pacletFile.exists()) {
            throw new FileNotFoundException("Paclet file " + FileUtils.safeCanonicalPath(pacletFile) + " not found.");
        }

        JarFile jarFile = new JarFile(pacletFile);
        Enumeration entries = jarFile.entries();
        ArrayList names = new ArrayList();
        try {
            while (entries.hasMoreElements()) {
                JarEntry entry = (JarEntry)entries.nextElement();
                names.add(entry.getName());
            }
        }
        finally {
            jarFile.close();
        }  
        // Names are returned in archive order; directory entries written by pack() end in '/'.
        return (String[])(names.toArray(StringArrayType));
    }
    
    
    public void list() throws IOException, PacletInfoException {
        String[] names = contents();
        for (int i = 0; i < names.length; i++) {
            System.out.println(names[i]);
        }
    }
    
    
    /** 
     * Reset this object. 
     */
    public void reset() {
        locations = new Vector();
        addedDirs = new HashSet();
        dest = null;
        verbose = false;
    }
    
    
    /**
     * Reads the PacletInfo.m file from the specified paclet file.  
     * This is useful for determining the qualified name, version number,
     * and other metadata for a paclet.
     * @param pacletFile The path to a .paclet file with a PacletInfo.m file
     *        in its top-level directory.
     * @return A IPacletInfo object representing the paclet. 
     */
    public static IPacletInfo getPacletInfo(String pacletFile) throws IOException, PacletInfoException {
        return getPacletInfo(new File(pacletFile));
    }
    
    
    /**
     * Reads the PacletInfo.m file from the specified paclet file.  
     * This is useful for determining the qualified name, version number,
     * and other metadata for a paclet.
     * @param pacletFile A .paclet file with a PacletInfo.m file
     *        in its top-level directory.
     * @return A IPacletInfo object representing the paclet. 
     */
    public static IPacletInfo getPacletInfo(File pacletFile) throws IOException, PacletInfoException {
        JarFile jarFile = new JarFile(pacletFile);
        Enumeration entries = jarFile.entries();
        JarEntry pacletInfoEntry = null;
        while (entries.hasMoreElements()) {
            JarEntry entry = (JarEntry)entries.nextElement();
            String entryName = entry.getName();
            // The PacletInfo.m file is expected to be in the root directory of the paclet
            if (entryName.endsWith("/PacletInfo.m") && entryName.indexOf("/") == entryName.length() - 13) {
                pacletInfoEntry = entry;
                break;
            }
        }
        if (pacletInfoEntry == null) {
            jarFile.close();
            throw new PacletInfoException(PacletInfoException.NOT_FOUND, pacletFile.getAbsolutePath());
        }
        
        // Read the PacletInfo.m file and parse it
        BufferedReader reader = null;
        IPacletInfo pi = null;
        try {
            reader = new BufferedReader(new InputStreamReader(jarFile.getInputStream(pacletInfoEntry), "UTF-8"));
            IPacletInfo[] pis = PacletFactory.createPacletInfos(reader, pacletFile.getAbsolutePath());
            assert pis.length == 1;
            pi = pis[0];
        }
        finally {
            if (reader != null) reader.close();
            jarFile.close();
        }
        return pi;
    }
    
    
    /*
     * ------------------------------------------------------------------------
     * Everything after this point should be considered "protected", or upward compatible.
     * ------------------------------------------------------------------------
     */

    
    /**
     * Zips a file or directory subtree into the output zip stream.
     * @param f File to zip
     * @param zOut The output zip file stream
     * @param entryPath The entry path of f within the paclet dir subtree.
     */
    protected void zipFile(File f, ZipOutputStream zOut, String entryPath) throws IOException {
        // Exclusion is tested before the directory check, so an excluded directory is skipped with
        // its whole subtree.
        if (defaultExclude(f)) {
            return;
        }
        if (f.isDirectory()) {
            zipDir(f, zOut, entryPath, true);
            return;
        }
        log("Adding entry: " + entryPath);
        zOut.putNextEntry(new ZipEntry(entryPath));
        InputStream in = new BufferedInputStream(new FileInputStream(f));
        try {
            byte[] buffer = new byte[8192];
            int count = 0;
            // count starts at 0 so nothing is written before the first read; the loop ends when
            // read returns -1 at end of stream.
            do {
                 if (count != 0) {
                     zOut.write(buffer, 0, count);
                 }
                 count = in.read(buffer, 0, buffer.length);
            } while (count != -1);
        }
        finally {
            in.close();
        }
        zOut.closeEntry();
    }
    
    
    /**
     * Adds a dir to the zip stream as a directory entry.
     * Does not add parent dirs.
     * @param dir
     * @param zOut
     * @param entryPath
     * @param doContents
     * @throws IOException
     */
    protected void zipDir(File dir, ZipOutputStream zOut, String entryPath, boolean doContents) throws IOException {
        // A trailing '/' is what marks a zip entry as a directory.
        if (!entryPath.endsWith("/")) {
            entryPath += "/";
        }
        // dir is only read when doContents is true, so callers pass null to write a bare directory
        // entry. A missing directory with doContents true is skipped with no entry and no error.
        if (!doContents || dir.exists()) {
            // Add the dir and its contents, if it exists, or if we're not asking for its contents.
            // The dir is recorded so that addParentDirs won't add it again; duplicate entries cause an exception.
            log("Adding directory: " + entryPath);
            // ZipOutputStream throws a ZipException when the same entry name is written twice, and
            // addParentDirs checks this set before writing a directory. Keys keep the trailing '/'
            // so they match the prefixes addParentDirs builds.
            addedDirs.add(entryPath);
            ZipEntry ze = new ZipEntry(entryPath);
            zOut.putNextEntry(ze);
            zOut.closeEntry();
            if (doContents) {
                File[] contents = dir.listFiles();
                // Add contents in order
                for (int i = 0; i < contents.length; i++) {
                    File f = contents[i];
                    zipFile(f, zOut, entryPath + f.getName());
                }
            }
        }
    }
    
    
    /**
     * Copy an entry out of an existing jarFile to the destination directory
     * @param jarFile The open JarFile to copy data from.
     * @param entry The JarEntry to copy from jarFile.
     * @return The new File created, if any
     * @throws IOException
     */
    protected File unzipEntry(JarFile jarFile, JarEntry entry) throws IOException {
        // Convert entry name to a relative file path
        String entryName = entry.getName();
        log("Unpacking " + entryName);
        // Entry names always use '/'; converting them first lets destFileFor resolve them as
        // native relative paths.
        entryName = entryName.replace('/', File.separatorChar);
        if (entry.isDirectory()) {
            // Create dir and any parent dirs
            File f = destFileFor(entryName);
            f.mkdirs();
            return f;
        }
        else {
            // Create the parent dirs and copy the file
            File f = destFileFor(entryName);
            // Parent directories are created even when the archive holds no directory entry for
            // them.
            if (!f.getParentFile().exists()) {
                f.getParentFile().mkdirs();
            }
            FileOutputStream fostream = new FileOutputStream(f);
            InputStream istream = jarFile.getInputStream(entry);
            try {
                int n = 0;
                byte[] buffer = new byte[8192];
                while ((n = istream.read(buffer)) > 0) {
                    fostream.write(buffer, 0, n);
                }
            }
            finally {
                istream.close();
                fostream.close();
            }
            return f;
        }
    }
    
    
    /**
     * Resolves a relative entry path against the destination directory,
     * requiring that the result lies within that directory.
     */
    private File destFileFor(String entryName) throws IOException {
        File f = new File(dest, entryName);
        String destPath = dest.getCanonicalPath();
        String filePath = f.getCanonicalPath();
        String destPrefix = destPath.endsWith(File.separator) ? destPath : destPath + File.separator;
        // Canonical paths resolve "..", "." and symbolic links before the check, so an entry such
        // as "../x" is refused instead of being written beside the destination. The trailing
        // separator on the prefix keeps a sibling like "/out2" from passing as inside "/out". An
        // entry that resolves to the destination itself is accepted.
        if (!filePath.equals(destPath) && !filePath.startsWith(destPrefix)) {
            throw new IOException("Entry " + entryName + " lies outside the destination directory");
        }
        return f;
    }
    
    
    /**
     * Gets rid of double-specified base/path pairs.
     * We trust that the paclet creator will avoid having two different file entries for the same entry path.
     */
    private void removeDuplicateSources() throws IOException {
        Vector uniqueLocations = new Vector(locations.size());
        for (int i = 0; i < locations.size(); i++) {
            BaseChildPair p = (BaseChildPair)locations.elementAt(i);
            // These are the paths independent of the top-level paclet dir:
            String basePath = FileUtils.safeCanonicalPath(p.baseLoc);
            boolean isUnique = true;
            for (int j = 0; j < uniqueLocations.size(); j++) {
                BaseChildPair pp = (BaseChildPair)uniqueLocations.elementAt(j);
                // Bases compare by canonical path, so "a/../b" and "b" are the same base, while
                // childPath must match as an exact string. The first occurrence is kept and the
                // original order is preserved.
                if (FileUtils.safeCanonicalPath(pp.baseLoc).equals(basePath)   
                        && pp.childPath.equals(p.childPath)) 
                {
                    isUnique = false;
                    break;
                }
            }
            if (isUnique) {
                uniqueLocations.add(p);
            }
            else {
                log("File was already included: " + new File(p.baseLoc, p.childPath));
            }
        }
        locations = uniqueLocations;
    }
    
    
    /**
     * Does some magic to add parent dirs of this entry path.  
     * After this is run, the entry name can be added as a zip entry.
     */
    protected final void addParentDirs(ZipOutputStream zOut, String entryPath) throws IOException {
        Stack directories = new Stack();
        int slashPos = entryPath.length();
        trace("Adding parentDirs for: " + entryPath);
        // Traverse backwards through zip entry path creating missing dirs
        while ((slashPos = entryPath.lastIndexOf('/', slashPos - 1)) != -1) {
            String dir = entryPath.substring(0, slashPos + 1);
            if (addedDirs.contains(dir)) 
                break;
            directories.push(dir);
        }
        // Create the dirs in topmost-first order
        while (!directories.isEmpty()) {
            String dir = (String) directories.pop();
            trace("    dir: " + dir);
            zipDir(null, zOut, dir, false);
        }
    }
    
    
    /**
     * Excludes CVS directories and their contents from the zip archive by default.
     * @param f File to be filtered
     * @return true if the resource should be excluded
     */
    protected boolean defaultExclude(File f) {
        String path = f.getPath();
        // endCVS catches a directory named CVS itself, midCVS anything below one. Because the
        // separator comes first, a name such as "MyCVS" is not excluded; a plain file named CVS
        // is.
        if (path.endsWith(endCVS) || path.indexOf(midCVS) != -1) {
            trace("DefaultExcludes excluding: " + path);
            return true;
        }
        return false;
    }

    protected String pathToEntryName(String path) {
        return path.replace(File.separatorChar, '/');
    }

    protected void log(String msg) {
        // Turning on trace also turns on the normal log output.
        if (verbose || trace) {
            System.out.println(msg);
        }
    }
    
    protected void trace(String msg) {
        if (trace) {
            System.out.println(msg);
        }
    }
    
    
    /**
     * Main method for command-line use.
     */
    public static void main(String[] args) 
        throws FileNotFoundException, IOException, PacletInfoException 
    { 
        // Specify options
        Option helpOpt = new Option("help", "print this message and exit");
        Option versionOpt = new Option("version", "print the version information and exit");
        Option verboseOpt = new Option("verbose", "verbose output");
        Option traceOpt = new Option("trace", "extremely verbose output for debugging");
        Option packOpt = new Option("pack", "create a .paclet file from a dir or constituent files");
        Option unpackOpt = new Option("unpack", "unpack a .paclet file");
        Option listOpt = new Option("list", "list the contents of a .paclet file without unpacking");
        OptionBuilder.withArgName("dest");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("destination directory for .paclet file (pack) or dir (unpack)");
        Option destOpt = OptionBuilder.create("dest");

        // Populate the Options object
        Options options = new Options();
        options.addOption(helpOpt);
        options.addOption(versionOpt);
        options.addOption(verboseOpt);
        options.addOption(traceOpt);
        options.addOption(packOpt);
        options.addOption(unpackOpt);
        options.addOption(listOpt);
        options.addOption(destOpt);

        // Parse the command line arguments
        CommandLineParser parser = new GnuParser();
        CommandLine line = null;
        try {                               
            line = parser.parse(options, args);
        }
        catch (ParseException e) {
            System.err.println("Command-line argument parsing failed. Reason: " + e.getMessage());
            return;
        }

        // Handle options
        if (line.hasOption("help")) {
            // Print a usage message
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("PacletPacker", options);
            return;
        }
 
        if (line.hasOption("version")) {
            System.out.println(PacletPacker.versionNumber);
            return;
        }
        
        // Configure the packer with whatever options were given
        PacletPacker packer = new PacletPacker();
        int operation = PACK;
        // Without -dest, output goes to the working directory.
        if (line.hasOption("dest")) {
             packer.setDestination(line.getOptionValue("dest"));
        }
        else {
            System.out.println("No -dest option specified; defaulting to current directory for destination.");
            packer.setDestination(".");
        }
        if (line.hasOption("verbose")) {
             packer.setVerbose(true);
        }
        if (line.hasOption("trace")) {
            packer.setTrace(true);
       }
        
        // Remaining non-option arguments become source locations; unpack and list need exactly
        // one.
        String[] files = line.getArgs();
        for (int i = 0; i < files.length; i++) {
            packer.addSourceLocation(files[i]);
        }
        
        // -unpack wins over -list, and either one wins over -pack.
        if (line.hasOption("unpack")) {
            operation = UNPACK;
        }
        else if (line.hasOption("list")) {
            operation = LIST;
        }

        // Figure out what operation was intended
        if (!line.hasOption("pack") && operation != LIST) {
           Vector locs = packer.getSourceLocations();
           if (locs.size() == 1     // a special operation
               && (locs.elementAt(0).toString().endsWith(".paclet") || locs.elementAt(0).toString().endsWith(".cdf")) 
              ) 
           {
                operation = UNPACK;
           }   
        }
        
        // Do it
        switch(operation) {
        // PACK is the default when no flag selects another operation.
        case PACK: packer.pack(); break;
        case UNPACK: packer.unpack(); break;
        case LIST: packer.list(); break;
        }
    }


    /**
     * Pairs a base location file object with a path relative to that base location.
     * For example, if baseLoc is a directory D1/D2 and childPath is "D3/D4/file.txt",
     * then the location pair refers to the file "D1/D2/D3/D4/file.txt".
     */
    private class BaseChildPair {
        public File baseLoc;      // an existing file or parent dir
        public String childPath;  // the relative child path location; may denote a dir
        
        public BaseChildPair(File baseLoc, String childPath) {
            this.baseLoc = baseLoc;
            this.childPath = childPath;
        }

        public String toString() {
            return new File(baseLoc, childPath).getPath();
        }
    }
}

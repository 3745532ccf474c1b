package com.fenvetra.paclet.impl;

import com.fenvetra.jlink.Expr;
import com.fenvetra.paclet.IPaclet;
import com.fenvetra.paclet.IPacletInfo;
import com.fenvetra.paclet.PacletException;
import com.fenvetra.paclet.PacletPacker;
import com.fenvetra.paclet.Utils;
import com.fenvetra.paclet.client.FileUtils;
import com.fenvetra.paclet.extension.DocumentationExtension;
import com.fenvetra.paclet.extension.Extension;
import com.fenvetra.paclet.extension.KernelExtension;
import com.fenvetra.paclet.extension.LinkableExtension;
import com.fenvetra.paclet.extension.ResourceExtension;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class Paclet implements IPaclet {
    protected IPacletInfo pacletInfo;
    protected String location;  // absolute pathname of file or directory, or URL (e.g. http://, file://)
    protected boolean isPacked;
    protected boolean isRemote;

    /**
     * The cached hash is computed from location, so it is read lazily and shared through a
     * volatile field, and cleared when the location is set. A genuine hash of 0 just means it is recomputed on every call, which still
     * returns the same value.
     */
    private volatile int hashValue = 0; // 0 means "not yet computed"
    private static final String[] StringArrayType = new String[0];
    private static final List EMPTY_EXTENSION_LIST = new ArrayList(0);
    /**
     * Written as the first byte of every serialized Paclet; readExternal accepts only this exact
     * value.
     */
    private static final int SERIALIZATION_VERSION_CODE = 2;
    private static final long serialVersionUID = 7526472295622776147L;

    // Default constructor, for use by readExternal(); the readExternal()
    // method will cause all the instance variables to be assigned their correct values.
    //
    public Paclet() {}

    /**
     * Constructor for a Paclet object from an archived file
     *
     * @param pacletArchiveFile the name of the paclet archive file
     * @exception PacletException if this paclet file cannot be converted to a Paclet object
     */
    public Paclet(String pacletArchiveFile) throws PacletException {
        this(new File(pacletArchiveFile));
    }

    /**
     * Constructor for a Paclet object from an archived file
     *
     * @param pacletArchiveFile the paclet archive file.
     * @exception PacletException if this paclet file does not exist or cannot be converted to a Paclet object
     */
    public Paclet(File pacletArchiveFile) throws PacletException {
        try {
            // A packed paclet is never remote. Its location is set only after the archive's paclet
            // info has been read successfully.
            this.isPacked = true;
            if (!pacletArchiveFile.exists()) {
                throw new java.io.FileNotFoundException("Paclet archive file does not exist: " + pacletArchiveFile.getAbsolutePath());
            }

            this.pacletInfo = PacletPacker.getPacletInfo(pacletArchiveFile);
            try {
                // The canonical path is preferred so the same archive gets one location string;
                // the absolute path is used if canonicalisation fails.
                this.location = pacletArchiveFile.getCanonicalPath();
            } catch (java.io.IOException ioe) {
                this.location = pacletArchiveFile.getAbsolutePath();
            }
            this.isRemote = false;
        } catch (final Exception oe) {
            // Every failure, including the missing-file case above, reaches callers only as a
            // PacletException with the cause attached.
            throw new PacletException("Error using paclet from file " + pacletArchiveFile.getAbsolutePath() + ".", oe);
        }
    }

    /**
     * Constructor for a Paclet object from a given IPacletInfo.
     *
     * @param pacletInfo the IPacletInfo for this paclet
     * @param location the directory, URL or file: URI for this paclet
     */
    public Paclet(IPacletInfo pacletInfo, String location) {
        this.pacletInfo = pacletInfo;
        this.location = location;
        this.isPacked = false;
        // The test is case-insensitive on "http:" and "file:" only; any other prefix, including a
        // plain path, marks the paclet local.
        this.isRemote =
            location.toLowerCase().startsWith("http:") ||
            location.toLowerCase().startsWith("file:");
    }

    public String getName() {
        return getPacletInfo().getName();
    }

    public String getVersion() {
        return getPacletInfo().getVersion();
    }

    public int getBuildNumber() {
        return getPacletInfo().getBuildNumber();
    }

    public String getDescription() {
        return getPacletInfo().getDescription();
    }

    /**
     * Get the paclet info associated with this paclet
     *
     * @return the paclet info
     */
    public IPacletInfo getPacletInfo() {
        return this.pacletInfo;
    }

    /**
     * returns true if this paclet installation is from a packed file.
     */
    public boolean isPacked() {
        return this.isPacked;
    }

    /**
     * Get the path name of the root directory of this paclet. This value is taken
     * directly from the pacletInfo of this paclet.
     *
     * @return the root directory name for this paclet
     */
    public String getRoot() {
        return getPacletInfo().getRoot();
    }

    /**
     * Get the directory, URL or file: URI for this paclet
     *
     * @return the location String
     */
    public String getLocation() {
        return this.location;
    }

    /**
     * Set the top-level directory for this paclet
     *
     * @param loc the new location for this paclet
     */
    public void setLocation(String loc) {
        this.location = loc;
        hashValue = 0;
    }

    /**
     * returns true if this paclet installation is from an http or file: URI.
     */
    public boolean isRemote() {
        return this.isRemote;
    }

    /**
     * checks whether this paclet contains the given package or context.
     *
     * @return true iff this paclet contains the given package or context
     */
    public boolean hasContext(String context) {
        // Iterate over the immediate extensions of this paclet.
        //
        Extension[] extensions = getExtensions();
        for (int i = 0; i < extensions.length; i++) {
            if (extensions[i] instanceof KernelExtension) {
                KernelExtension appExt = (KernelExtension) extensions[i];
                if (appExt.hasContext(context)) return true;
            }
        } // end for-loop

        return false;
    }

    public List getExtension(String extType, String curMVersion, String curSystemID, String language) {
        // This Paclet must satisfy the Mathematica version and system ID arguments if they are supplied.
        // Otherwise, this method defaults to matching Extensions with ANY Mathematica version.
        //
        if ((curMVersion != null && !Utils.kernelVersionMatches(curMVersion, getPacletInfo().getMathematicaVersion())) ||
            (curSystemID != null && !Utils.systemIDMatches(curSystemID, getPacletInfo().getSystemIDs()))) {
            // This static list is shared by every paclet and every call, so callers must not add
            // to it. Matching calls return a fresh list instead.
            return Paclet.EMPTY_EXTENSION_LIST;
        }
        // this Paclet matches, so further note any Extensions that match.
        //
        List matchingExtensions = new ArrayList(1);
        // Iterate over the extensions of this paclet.
        //
        Extension[] exts = getExtensions();
        for (int i = 0; i < exts.length; i++) {
            Extension ext = exts[i];
            // A null argument disables that filter, so passing all nulls returns every extension
            // of the paclet.
            if ((extType == null || extType.equals(ext.getName())) &&
                (curMVersion == null || Utils.kernelVersionMatches(curMVersion, ext.getMathematicaVersion())) &&
                (curSystemID == null || Utils.systemIDMatches(curSystemID, ext.getSystemIDs())) &&
                (language == null || Utils.languageMatches(language, ext.getLanguage())))
            {
                matchingExtensions.add(ext);
            }
        } //end for

        return matchingExtensions;
    }

    /**
     * Return true if the given paclet has the same qualified name as this one.
     *
     * @param p a Paclet to compare with this one
     *
     * @return true if the given paclet is the same as the one represented by this object
     */
    public boolean isEquivalent(IPaclet p) {
        // Only qualified names are compared; location and the packed and remote flags are ignored,
        // unlike equals.
        return getPacletInfo().getQualifiedName().equals(p.getPacletInfo().getQualifiedName());
    }

    /**
     * Permanently delete the contents placed by this Paclet at its installed location.
     *
     * @throws PacletException if the Paclet's contents could not be deleted, or if
     *                         this method is invoked on a packed or remote Paclet.
     */
    public void deleteContents() throws PacletException {
        // Packed and remote paclets have no installed files of their own to remove, so the request
        // is refused with code 10.
        if (isPacked() || isRemote()) {
            throw new PacletException(PacletException.PACLET_NOT_INSTALLED, this.getName());
        }
        // To uninstall the System Docs, each individual file must be deleted, as opposed to the
        // whole location directory.
        if (Utils.isSystemDocsGroup(getPacletInfo())) {
            boolean deletedAll = true;
            // Iterate over the immediate extensions of this system docs paclet info.
            //
            Extension[] exts = getPacletInfo().getExtensions();
            for (int i = 0; i < exts.length; i++) {
                if (exts[i] instanceof DocumentationExtension) {
                    DocumentationExtension d = (DocumentationExtension) exts[i];
                    String docRoot   = d.getRoot();
                    String lang      = d.getLanguage();
                    // lang is used as a path segment below, so a documentation extension in a
                    // system docs paclet must carry a language.
                    assert lang != null;
                    String[] resNames = d.getResourceNames();
                    File[] resources = new File[resNames.length];
                    for (int j = 0; j < resNames.length; j++) {
                        String resName = resNames[j];
                        String resPath = d.getResourcePath(resName);
                        // The resulting path is location/root/docRoot/lang/resPath, the same
                        // layout used when the docs were placed.
                        File resFile = new File(new File(new File(new File(getLocation(),
                                                        this.getRoot()),
                                                        docRoot),
                                                        lang),
                                                        resPath);
                        if (!FileUtils.deleteFile(resFile)) {
                            // A failed deletion does not stop the loop; every file is attempted
                            // before error 14 is raised.
                            deletedAll = false;
                        }
                    }
                }
            } // end for-loop (iterating over extensions)

            if (!deletedAll) {
                throw new PacletException(PacletException.COULD_NOT_BE_DELETED_SYSTEMDOCS, this.getName());
            }
        }
        else {  // not the system docs: delete the whole location
            File location = new File(getLocation());
            // A location that no longer exists counts as already deleted and is not an error.
            if (location.exists()) {
                // First try to delete the PacletInfo.m file within the paclet
                File piFile = new File(location, "PacletInfo.m");
                // PacletInfo.m is removed before the rest, so if deleting the rest fails, the
                // directory is left without its PacletInfo.m.
                if (piFile.exists()) {
                    if (!FileUtils.deleteFile(piFile)) {
                        throw new PacletException(PacletException.COULD_NOT_BE_DELETED, location.getAbsolutePath());
                    }
                }
                // Then try to delete the contents
                if (!FileUtils.deleteFile(location)) {
                    throw new PacletException(PacletException.COULD_NOT_BE_DELETED, location.getAbsolutePath());
                }
            }

        }
    }

    /**
     * Convert this Paclet into its expression form.
     *
     * @return the expression representation of this Paclet
     *
     * @see com.fenvetra.jlink.Expr
     */
    public Expr toExpressionForm() {
        Expr head = new Expr(Expr.SYMBOL, "PacletManager`Package`makePaclet");

        Expr name = new Expr(getName());
        Expr version = new Expr(getVersion());
        Expr qualifiedName = new Expr(getPacletInfo().getQualifiedName());
        Expr location = new Expr(getLocation());

        // The argument order name, version, qualifiedName, location is what makePaclet receives.
        return new Expr(head, new Expr[] {name, version, qualifiedName, location});
    }

    public String toString() {
        return this.pacletInfo.getQualifiedName() + " [location: " + this.location + "]";
    }

    /**
     * Get all resources in this paclet for the given linkbase and/or context.
     *
     * @param linkBase the name of the linkbase looking for. At most one of linkBase and
     *                 context may be non-null.
     * @param context the name of the context to attempt documentation for. At most one of linkBase
     *                and context may be non-null.
     * @param resourceName the name of the specific resource to look for. This does NOT necessarily have
     *                     anything to do with the name of the containing Resource extensions, nor their path.
     *                     This is what a Doc Extension uses to identify a specific resource.
     * @param language a language string like "English" or "French"
     * @param ignoreCase if true, then a case-insensitive resource name search will occur.
     *
     * @return List of java.io.File or java.net.URL objects for the resource(s),
     *         or an empty List if none found
     */
    public List getDocResource(String linkBase, String context, String resourceName, String language, boolean ignoreCase) {
        assert(linkBase == null || context == null);
        ArrayList result = new ArrayList(3); // smallest capacity that usually contains them all

        // Not supported on packed paclets.
        if (isPacked()) {
            // Packed paclets always get an empty, mutable list, before any argument is examined.
            return result;
        }

        boolean contextMatches = false;
        if (context != null) {
            // Drops the final character, the trailing context mark, so "MyPkg`" becomes "MyPkg".
            // An empty context string makes substring throw StringIndexOutOfBoundsException, so
            // callers must pass a non-empty context.
            String contextName = context.substring(0, context.length() - 1);
            // Then check if requested context matches :
            // (1) the paclet's name, (2) a context of one of its kernel extensions, or
            // (3) the LinkBase of one of its DocumentationExtensions
            if (!contextName.equals(getName()) &&
                !hasContext(context) &&
                !hasLinkBase(contextName)) {
                return result;
            } else {
                contextMatches = true;
            }
        }

        // For system docs, only extensions that actually name the requested resource are used.
        boolean isSystemDocs = "WolframMathematica".equals(linkBase) || this.getName().startsWith("SystemDocs_");

        // If a requested linkbase matches the paclet, we allow them to search ALL docResources in the
        // paclet for the given resource. We also force this behavior when a context has been passed
        // and matched, since the given context might not necessarily match the
        // DocumentationExtension.linkBase of the paclet.
        boolean requestedLinkBaseMatchesPaclet =
            (linkBase != null && linkBase.equals(getName())) ||
            contextMatches;

        // language must be non-null; it is dereferenced here and throughout the loop.
        boolean requestedLanguageIsEnglish = language.equals("English");

        // Iterate over each linkable extension of this paclet's top-level extensions.
        //
        boolean hasAtLeastOneDocExtForRequestedLanguage = false; // until shown otherwise
        Extension[] extensions = getExtensions();
        for (int i = 0; i < extensions.length; i++) {
            if (extensions[i] instanceof LinkableExtension) {
                LinkableExtension le = (LinkableExtension) extensions[i];

                // Set by any linkable extension whose language is exactly the requested one, even
                // if its linkbase does not match. A null or "All" language does not count. This
                // flag gates the language-folder default candidate below.
                if (!hasAtLeastOneDocExtForRequestedLanguage && language.equals(le.getLanguage())) {
                    hasAtLeastOneDocExtForRequestedLanguage = true;
                }

                // The linkbase matches if none was requested, if the extension has no linkbase
                // but the paclet itself matched, or if the extension's linkbase is the requested one.
                boolean linkBaseMatches =
                    linkBase == null ||
                        (le.getLinkBase() == null && requestedLinkBaseMatchesPaclet) ||
                        linkBase.equals(le.getLinkBase());

                // An absence of language information on the extension is interpreted as "English";
                // an extension with language "All" matches any requested language.
                String extLanguage = le.getLanguage();
                boolean languageMatches =
                        (requestedLanguageIsEnglish && extLanguage == null) ||
                        language.equals(extLanguage) ||
                        "All".equals(extLanguage);

                // A matched context bypasses the linkbase test, so every linkable extension in the
                // requested language is searched.
                if ((linkBaseMatches || contextMatches) && languageMatches) {
                    // In a system docs paclet every LinkableExtension is cast to
                    // DocumentationExtension, so any other linkable type there throws
                    // ClassCastException. Only extensions that name the requested resource
                    // contribute candidates.
                    if (!isSystemDocs || ((DocumentationExtension)le).hasNamedDocResource(resourceName, ignoreCase)) {
                        String docRoot = le.getRoot();
                        String langRootRelativePath = le.getResourcePath(resourceName);

                        // if languages match explicitly, add the Root relative / language relative path candidate:
                        if (language.equals(extLanguage) || "All".equals(extLanguage)) {
                            // For example, docRoot "Documentation", language "French" and path
                            // "Guides/X.nb" give "Documentation/French/Guides/X.nb", relative to
                            // the paclet root.
                            result.add(docRoot + "/" + language + "/" + langRootRelativePath);
                        }
                        // if the ext advertises no language info and the requestor
                        // wants English resources, we proffer an English resource candidate.
                        else if ((extLanguage == null || "All".equals(extLanguage)) && requestedLanguageIsEnglish) {
                            // An extension with no language serves English requests without a
                            // language folder, e.g. "Documentation/Guides/X.nb".
                            result.add(docRoot + "/" + langRootRelativePath);
                        }
                        // otherwise the languages differ, so there is no candidate here
                    }
                }
            }
        }

        // Default candidate without a language folder, for English requests on a matching paclet:
        if (requestedLinkBaseMatchesPaclet && requestedLanguageIsEnglish) {
            String defaultPathNoEnglish;
                defaultPathNoEnglish =
                    "Documentation" + "/" +
                    resourceName + ".nb";

            // For example, resourceName "Foo" gives "Documentation/Foo.nb". This is added even
            // when no extension matched.
            result.add(defaultPathNoEnglish);
        }

        // Default candidate in the language folder, if some extension supports the requested language:
        if (requestedLinkBaseMatchesPaclet && hasAtLeastOneDocExtForRequestedLanguage) {
            String defaultPathWithLang;
                defaultPathWithLang =
                    "Documentation" + "/" + language + "/" +
                    resourceName + ".nb";

            // For example, "French" and "Foo" give "Documentation/French/Foo.nb". For English
            // requests this follows the folder-less candidate, so both forms are offered in that
            // order.
            result.add(defaultPathWithLang);
        }

        // Up to here the list holds paclet-root-relative Strings. Each one is replaced in place by
        // a URL (remote) or a File (local), so callers receive no Strings.
        if (result.size() > 0) {
            // Now, prepend paclet rooted location (as File name, or base URL) to paclet relative path:
            ListIterator iter = result.listIterator();
            while (iter.hasNext()) {
                String pacletRootRelativePath = (String) iter.next();

                if (isRemote()) {
                    // Remote resource is expected to be a URL:
                    try {
                        // e.g. <location>/Paclets/<qualifiedName>/<root>/<relative path>
                        iter.set(
                            new URL(
                                this.getLocation() + "/Paclets/" +
                                this.getPacletInfo().getQualifiedName()  + "/" +
                                this.getRoot() + "/" +
                                pacletRootRelativePath));
                    } catch (MalformedURLException mue) {
                        // A candidate whose URL cannot be formed is dropped rather than failing
                        // the whole lookup, so the returned list may be shorter than the candidate
                        // list.
                        iter.remove();
                    }
                } else {
                    // Local resource is expected to be a File:
                    File pacletRootAbsolutePath = new File(this.getLocation(), this.getRoot());
                    iter.set(new File(pacletRootAbsolutePath, pacletRootRelativePath));
                }
            } // while iter has next
        } // trailing test

        return result;
    }

    /**
     * Returns the path of a resource with the given name
     * for this paclet, or null if no such resource exists.
     * Only the first match is returned if the paclet contains multiple
     * resources of the given name.
     */
    public String getResource(
        String resourceName, String curMVersion, String curSystemID,
        String curLanguage
    ) {
        // Iterate over the extensions of this paclet.
        //
        Extension[] extensions = getExtensions();
        for (int i = 0; i < extensions.length; i++) {
            if (extensions[i] instanceof ResourceExtension) {
                ResourceExtension r = (ResourceExtension) extensions[i];
                String resMVersion = r.getMathematicaVersion();
                String[] resSystemIDs = r.getSystemIDs();
                String resLanguage = r.getLanguage();
                // The resource-path lookup comes first; it is the cheapest test, and a null path
                // skips the version, system and language checks. The first matching extension in
                // declaration order wins.
                String resPath = r.getResourcePath(resourceName);
                if (resPath != null &&  // lower-cost test first:
                 Utils.kernelVersionMatches(curMVersion, resMVersion) &&
                 Utils.systemIDMatches(curSystemID, resSystemIDs) &&
                 Utils.languageMatches(curLanguage, resLanguage))
                {
                    File pacletRootAbsolutePath = new File(this.getLocation(), this.getRoot());
                    String pacletRootRelativePath = r.getRoot() + "/" + resPath;
                    File resultFile = new File(pacletRootAbsolutePath, pacletRootRelativePath);
                    try {
                        // Returns the canonical path when it can be resolved, otherwise the
                        // absolute path; null means no extension matched.
                        return resultFile.getCanonicalPath();
                    } catch (IOException ioe) {
                        return resultFile.getAbsolutePath();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns a list of paths to package files for loading (via << and/or Needs)
     * into the kernel.
     *
     * @param context the name of the context to load a package for
     * @return a List of 2-element Lists. For each pair, the first element is the root directory path
     * of the kernel extension and the second element is the context path. This method will return
     * a zero element list if the given context is not provided by the kernel extensions of this paclet.
     */
    public List getContextPath(String context) {
        // Iterate over all the top-level extensions, and return the kernel extension(s)
        // that have this context.
        //
        ArrayList result = new ArrayList(1); // 1 is the most expected
        Extension[] extensions = getExtensions();
        for (int i = 0; i < extensions.length; i++) {
            if (extensions[i] instanceof KernelExtension) {
                KernelExtension kernelExt = (KernelExtension) extensions[i];
                // Several kernel extensions may provide the same context, and each produces its
                // own [root, contextPath] pair in extension order.
                if (kernelExt.hasContext(context)) {
                    String appRoot = kernelExt.getRoot();
                    String ctxtPath = kernelExt.getContextPath(context);
                    // Create a list containing the root and path
                    List pair = new ArrayList(2);
                    pair.add(appRoot);
                    pair.add(ctxtPath);

                    // And add this list to the result
                    result.add(pair);
                }
            }
        }
        return result;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // The field order here must match readExternal exactly. The leading version byte lets
        // readers reject incompatible streams.
        out.writeByte(SERIALIZATION_VERSION_CODE);
        out.writeBoolean(isPacked);
        out.writeBoolean(isRemote);
        out.writeUTF(location);

        // Let PacletInfo do the writing:
        pacletInfo.writeExternal(out);
    }

    public void readExternal(ObjectInput in) throws ClassNotFoundException, IOException {
        // Any version byte other than SERIALIZATION_VERSION_CODE is rejected, so raising that
        // constant makes previously written streams unreadable.
        int serializationCode = in.readByte();

        if (serializationCode == SERIALIZATION_VERSION_CODE) {
            isPacked = in.readBoolean();
            isRemote = in.readBoolean();
            location = in.readUTF();

            // Let PacletInfo do the reading:
            pacletInfo = new PacletInfo();
            pacletInfo.readExternal(in);
        } else {
            throw new InvalidClassException(
                "A Paclet object was stored in a format that is not compatible " +
                "with this version of the PacletManager."
            );
        }
    }

    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        if (!(obj instanceof Paclet))
            return false;

        Paclet otherPaclet = (Paclet) obj;

        // Compare the cached hash codes first, as a cheap rejection test:

        if (hashCode() != otherPaclet.hashCode())
            return false;

        // Now, do the full comparison of all attributes:

        return
            isPacked == otherPaclet.isPacked &&
            isRemote == otherPaclet.isRemote &&
            location.equals(otherPaclet.location) &&
            pacletInfo.equals(otherPaclet.pacletInfo);
    }

    /**
     * Lazily computed and cached hash code.
     */
    public int hashCode() {
        if (hashValue == 0) {
            int result = 17;

            result = 37 * result + (isPacked ? 1 : 0);
            result = 37 * result + (isRemote ? 1 : 0);
            result = 37 * result + location.hashCode();
            result = 37 * result + pacletInfo.hashCode();

            hashValue = result;
        }
        return hashValue;
    }


    //////////////////////////////////////////////////////////////////////////////
    //// P R I V A T E
    //////////////////////////////////////////////////////////////////////////////

    private Extension[] getExtensions() {
        return getPacletInfo().getExtensions();
    }

    /**
     * Is the given link base the name of this paclet or of any DocumentationExtension's link base?
     *
     * @param linkBase link base of documentation extension.
     */
    protected boolean hasLinkBase(String linkBase) {
        // The paclet name is checked first; linkBase must be non-null, since equals is called on
        // it.
        if (this.getName().equals(linkBase)) return true;
        // Iterate over the immediate extensions of this paclet.
        //
        Extension[] extensions = getExtensions();
        for (int i = 0; i < extensions.length; i++) {
            if (extensions[i] instanceof DocumentationExtension) {
                if (linkBase.equals(((DocumentationExtension)extensions[i]).getLinkBase())) return true;
            }
        } // end for-loop
        return false;
    }
}

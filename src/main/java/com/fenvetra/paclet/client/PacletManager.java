/*
 * Coordinates installed and remote paclets. It owns the local paclet collection, the site list,
 * the HTTP settings and a small set of persistent preferences, and it answers lookup, load,
 * documentation and install requests from the kernel and front end. Construction reads the manager
 * data file on the calling thread, then restores or rebuilds the paclet collection on a background
 * thread. Callers reach the collection through getPacletCollection, which blocks until
 * restorePaclets has published one. Preferences, load states and the persistent disabled list are
 * written back by serializeManagerData when they change, while the collection itself is saved
 * through a scheduled action. Documentation lookups try local paclet files first and then fall
 * back to site paclets, which may be downloaded and installed on request.
 */
package com.fenvetra.paclet.client;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.KernelLink;
import com.fenvetra.jlink.MathLinkException;
import com.fenvetra.jlink.StdLink;
import com.fenvetra.paclet.IPaclet;
import com.fenvetra.paclet.IPacletInfo;
import com.fenvetra.paclet.PacletException;
import com.fenvetra.paclet.PacletFactory;
import com.fenvetra.paclet.PacletPacker;
import com.fenvetra.paclet.Utils;
import com.fenvetra.paclet.client.collection.PacletMultiCollection;
import com.fenvetra.paclet.client.net.HttpHandler;
import com.fenvetra.paclet.client.net.HttpHandlerException;
import com.fenvetra.paclet.client.net.PacletInstaller;
import com.fenvetra.paclet.client.net.ProxySettings;
import com.fenvetra.paclet.client.net.URLFetcher;
import com.fenvetra.paclet.extension.DocumentationExtension;
import com.fenvetra.paclet.extension.Extension;
import com.fenvetra.paclet.extension.FrontEndExtension;
import com.fenvetra.paclet.extension.KernelExtension;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;

/**
 * The PacletManager class is responsible for PacletSites, installing/uninstalling
 * Paclets, lookup of Paclets, serialization and deserialization of Paclet
 * information, and providing Paclet information in a form suitable for
 * consumption by the notebook front end.
 *
 */

public class PacletManager implements PacletSiteListener {

    /**
     * Null until restorePaclets publishes a collection under pacletsLock. It is replaced by a
     * rebuilt clone when the extra directories change or a legacy rebuild is requested. Installs
     * and uninstalls change it through add, addDoc and remove.
     */
    private PacletMultiCollection			paclets;
	private PacletSiteManager				pacletSiteManager;
    private HttpHandler						httpHandler;

	/**
	 * kernelVersion is the full version with the patch level appended, and it is what paclet
	 * matching receives. kernelVersionWithoutPatchLevel names the persistent data files, so
	 * releases that differ only in patch level share one manager file.
	 */
	private String							kernelVersion;
	private String 							kernelVersionWithoutPatchLevel;
    private long 							kernelAbsoluteTime;
	private String							licenseID;
	private String							mathID;
	private String 							activationKey;
    private String							releaseID;
	private String							systemID;
	private String							language;
	private boolean							isProtectedMode;
	private String							mathematicaInstallationDirectory;

	private File 							sharedPacletsDir;
	private File 							userPacletsDir;
	private File							userSystemDocsDir;
	private File							sharedSystemDocsDir;
    private File							persistentDataDir;
	private File 							pacletsPersistentFile;
    private File							managerPersistentFile;
	private File							layoutDocsDir;
	private File[]							systemPacletsDirs;
	private File[]							applicationDirs;
	/**
	 * Holds the extra directories given at startup or through addPacletDirectory. The list is not
	 * written to disk, so it starts again from the startup arguments on the next run. The
	 * getTransient methods search through PacletMultiCollection.ONLY_EXTRA.
	 */
	private List							extraPacletsDirs;
	private File							tempDir;

    /**
     * These preferences are restored from and written to the manager data file. Each setter writes
     * the file only when the value actually changes.
     */
    private boolean							allowInternet = true;
    private boolean							allowDocAutoUpdate = true;
    private boolean                         allowDataAutoUpdate = true;

    private boolean							readDocPacletInfoBinFile;

    /**
     * Proxy mode: 0 means off, 1 automatic (the default) and 2 on. These match the False,
     * Automatic and True strings used by getProxyInfo and setProxy. Host fields stay null and
     * ports stay 0 until they are set or restored.
     */
    private int								useProxy = 1;
    private String							httpProxyHost;
    private int								httpProxyPort;
    private String							httpsProxyHost;
    private int								httpsProxyPort;
    private String							ftpProxyHost;
    private int								ftpProxyPort;
    private String							socksProxyHost;
    private int								socksProxyPort;

    /**
     * Statistics updated from PacletSiteListener callbacks that can run on other threads, hence
     * volatile. They are persisted together with the other manager data.
     */
    private volatile String					lastUpdatedSite;
    private volatile Date					lastUpdatedSiteDate;
    private volatile String					lastUsedSite;
    private volatile Date					lastUsedSiteDate;
    private volatile int					numPacletsDownloaded;

    /**
     * Saves the paclet collection through PacletSerializeAction. Installs and uninstalls call
     * schedule on it, and restorePaclets calls invoke after the collection rebuilt itself.
     */
    private Scheduler						pacletSerializeScheduler;
    private Date							lastCleanupDate = new Date();

    /**
     * Maps a paclet key from Utils.constructPacletKey to one of the shared LOADINGSTATE Integers.
     * setLoadState keeps only overrides of a paclet's default here, while a forced restorePaclets
     * fills it with an entry for every Kernel paclet. The transient map plays the same role for
     * transient paclets and is never written to disk. Both maps are guarded by loadStateDataLock.
     */
    private Map								loadStateData = new HashMap();		// load state data
    private Map								transientLoadStateData = new HashMap();
    private Object							loadStateDataLock = new Object();
    /**
     * Keys of disabled paclets. Only disabledList is persisted; transientDisabledList lasts for
     * this session. Both are guarded by disabledListLock.
     */
    private Set								disabledList = new HashSet();		// Paclets that are disabled
    private Set								transientDisabledList = new HashSet();
	private Object							disabledListLock = new Object();

    private Object							pacletsLock = new Object();
	/**
	 * Static, so every PacletManager in the JVM, including the read-only stub built by
	 * getProxySettings, reads and writes manager files under one monitor. serializeManagerData
	 * takes it before loadStateDataLock and disabledListLock.
	 */
	private static Object					managerSerializationLock = int.class;
	/**
	 * Keeps paclet installation from overlapping the startup cleanup task that deletes directories
	 * under userPacletsDir.
	 */
	private Object							installLock = new Object();

    /**
     * Assigned only by main. It is volatile so that getPreparedInstance on another thread sees the
     * fully assigned reference.
     */
    private static volatile PacletManager	mainInstance = null;
	public static final String				pacletManagerVersion = "1.3.1";

	private static final String				MANAGER_PERSISTENT_BASE_FILE_NAME = "managerData";
	private static final String				PACLETS_PERSISTENT_BASE_FILE_NAME = "pacletData";

	public static final String				PACLETMANAGER_CONTEXT = "PacletManager`";
	public static final String				PACLETMANAGER_PACKAGE_CONTEXT = "PacletManager`Package`";

    private static final long				SERIALIZE_INTERVAL = 10000L;   // 10 seconds -- how often to save the collection to disk.

    private static Logger logger = Logger.getLogger(PacletManager.class.getName());

	/**
	 * Shared boxed values for load states 1 (startup), 2 (automatic) and 3 (manual). Every stored
	 * state is mapped onto one of these, and any value other than 1 or 2 becomes 3.
	 */
	private static final Integer LOADINGSTATE_STARTUP_INTEGER = new Integer(1);
	private static final Integer LOADINGSTATE_AUTOMATIC_INTEGER = new Integer(2);
	private static final Integer LOADINGSTATE_MANUAL_INTEGER = new Integer(3);

	/**
	 * Format version written first in the manager file. restoreManagerData reads each later block
	 * only when the stored code is above the version that added it. New fields must therefore be
	 * appended at the end, and this number raised at the same time.
	 */
	private static final int				SERIALIZATION_VERSION_CODE = 8;
	/**
	 * A marker byte is written before each optional string or Date so that null can be recorded. 0
	 * means the value is absent and nothing follows it; 1 means a UTF string or a serialized
	 * object follows.
	 */
	private static final int				STRING_TYPE_NULL = 0;
	private static final int				STRING_TYPE_UTF = 1;
	private static final int				OBJECT_TYPE_NULL = 0;
	private static final int				OBJECT_TYPE_NOTNULL = 1;

  /**
	* Retrieve an already initialized PacletManager object without having
    * to go through the expense of deserializing data from disk, etc.
	*
	*/

    public static PacletManager getPreparedInstance() {
        // Returns null until main has finished constructing the instance. No restore or disk
        // access happens here.
        return mainInstance;
    }

	/**
	* Creates the main instance from the command-line arguments and stores
	* it in the mainInstance field.
	*
	*/

    public static void main(String[] argv) throws Exception {

        // Arguments are consumed strictly in order. First come seventeen fixed values, then three
        // counted directory lists, each a count followed by that many paths. Two flags follow, and
        // last a count followed by that many server triples. For example, a list written as 2 /a
        // /b gives two system paclet directories. Too few arguments raise
        // ArrayIndexOutOfBoundsException, and a non-numeric count raises NumberFormatException.
        int argvIndex = 0;

        String kernelVersionNumber = argv[argvIndex++];
        long kernelAbsoluteTime = Long.parseLong(argv[argvIndex++]);
        String productName = argv[argvIndex++];
        String licenseID = argv[argvIndex++];
        String mathID = argv[argvIndex++];
        String activationKey = argv[argvIndex++];
        String releaseID = argv[argvIndex++];
        String patchLevel = argv[argvIndex++];
        String systemID = argv[argvIndex++];
        String language = argv[argvIndex++];
        // Only the exact string True gives true; true in lower case, or any other value, gives
        // false. The same rule applies to every flag parsed below.
        boolean isProtectedMode = "True".equals(argv[argvIndex++]);

        String mathematicaInstallationDirectory = argv[argvIndex++];

        String sharedPacletsDir = argv[argvIndex++];
        String userPacletsDir = argv[argvIndex++];
        String userPersistentDataDir = argv[argvIndex++];
        String tempDir = argv[argvIndex++];
        String layoutDocsDir = argv[argvIndex++];

        int numSystemPacletsDirs = Integer.parseInt(argv[argvIndex++]);
        String[] systemPacletsDirs = new String[numSystemPacletsDirs];
        for (int i=0; i<numSystemPacletsDirs; i++) {
            systemPacletsDirs[i] = argv[argvIndex++];
        }

        int numApplicationDirs = Integer.parseInt(argv[argvIndex++]);
        String[] applicationDirs = new String[numApplicationDirs];
        for (int i=0; i<numApplicationDirs; i++) {
            applicationDirs[i] = argv[argvIndex++];
        }

        int numExtraPacletsDirs = Integer.parseInt(argv[argvIndex++]);
        String[] extraPacletsDirs = new String[numExtraPacletsDirs];
        for (int i=0; i<numExtraPacletsDirs; i++) {
            extraPacletsDirs[i] = argv[argvIndex++];
        }

        boolean freshStart = "True".equals(argv[argvIndex++]);
        boolean readDocPacletInfoBinFile = "True".equals(argv[argvIndex++]);

        int numInitServers = Integer.parseInt(argv[argvIndex++]);
        // Each initial server uses three consecutive arguments. The table is passed unchanged to
        // PacletSiteManager, which interprets it.
        String[][] initServers = new String[numInitServers][3];
        for (int i=0; i<numInitServers; i++) {
            initServers[i][0] = argv[argvIndex++];
            initServers[i][1] = argv[argvIndex++];
            initServers[i][2] = argv[argvIndex++];
        }

        mainInstance = new PacletManager(kernelVersionNumber, kernelAbsoluteTime, productName,
                                         licenseID, mathID, activationKey, releaseID, patchLevel, systemID, language, isProtectedMode,
										 mathematicaInstallationDirectory,
                                         sharedPacletsDir, userPacletsDir, userPersistentDataDir, tempDir, layoutDocsDir,
                                         systemPacletsDirs, applicationDirs, extraPacletsDirs, freshStart, readDocPacletInfoBinFile,
                                         initServers);

    }

    /**
     * Order matters in this constructor. Manager data is restored before the proxy settings are
     * pushed to the HttpHandler and before the PacletSiteManager is built, so both see the
     * restored proxy and allowInternet values. The paclet collection restore and the
     * user-directory cleanup run on low-priority threads, so the constructor returns before any
     * collection exists.
     */
    public PacletManager(String kernelFullVersionNumber,
                         long    kernelAbsoluteTime,
                         String  productName,
                         String  licenseID,
                         String  mathID,
                         String  activationKey,
                         String  releaseID,
                         String  patchLevel,
                         String  systemID,
                         String  language,
                         boolean isProtectedMode,
						 String  mathematicaInstallationDirectory,
                         String  sharedPacletsDir,
                         String  userPacletsDir,
                         String  persistentDataDir,
                         String  temporaryDataDir,
                         String  layoutDocsDir,
                         String  [] systemPacletsDirs,
                         String  [] applicationDirs,
                         String  [] extraPacletsDirs,
                         boolean freshStart,
                         boolean readDocPacletInfoBinFile,
                         String  [][] initPacletServers)
    {
        this.kernelVersion 						= kernelFullVersionNumber + '.' + patchLevel;
        this.kernelVersionWithoutPatchLevel 	= kernelFullVersionNumber;
        this.kernelAbsoluteTime 				= kernelAbsoluteTime;
        this.licenseID 							= licenseID;
        this.mathID								= mathID;
        this.activationKey 						= activationKey;
        this.releaseID 							= releaseID;
        this.systemID 							= systemID;
        this.language 							= language;
        this.isProtectedMode 					= isProtectedMode;
		// Canonicalised so comparisons use a single spelling of the path. The paclet data file
		// name below, however, hashes the constructor argument as passed, not this canonical form.
		this.mathematicaInstallationDirectory 	= FileUtils.safeCanonicalPath(new File(mathematicaInstallationDirectory));
        this.sharedPacletsDir 					= new File(sharedPacletsDir);
        this.userPacletsDir 					= new File(userPacletsDir);
        this.tempDir 							= new File(temporaryDataDir);
		this.sharedSystemDocsDir 				= new File(sharedPacletsDir, "SystemDocumentation");
		this.userSystemDocsDir 					= new File(userPacletsDir, "SystemDocumentation");
        this.persistentDataDir 					= new File(persistentDataDir);

        // Whether PacletInfo.bin files are read for doc collections.
        this.readDocPacletInfoBinFile 			= readDocPacletInfoBinFile;

        // Routes commons-logging output, which the HTTP client library uses, to java.util.logging.
        // It is set before the HttpHandler is created, so that handler's logging follows the
        // configuration loaded below.
        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.Jdk14Logger");

        // Find the directory this class's jar is located in.
        ProtectionDomain pDomain = getClass().getProtectionDomain();
        CodeSource codeSource = pDomain.getCodeSource();
        URL loc = codeSource.getLocation();   // not guaranteed non-null

        // The code source path is URL-encoded, so a directory with a space in its name appears
        // with %20 until it is decoded. UTF-8 support is required of every Java runtime, so the
        // catch is not expected to run.
        String path = loc.getPath();
        try {
            path = URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // ignore
        }

        // For a jar the location is the jar file itself, so its parent is the directory expected
        // to hold logging.properties.
        File jarDir = new File(path).getParentFile();

        // Use the logging.properties file located next to the jar.
        System.setProperty("java.util.logging.config.file",
                new File(jarDir, "logging.properties").getAbsolutePath());

        try {
            // Reloads java.util.logging from the property just set. If reading fails, the error is
            // printed to standard output and construction continues.
            LogManager.getLogManager().readConfiguration();
        }
        catch (IOException exc) {
            System.out.println("exception reading config: " + exc);
        }

        logger.info("Creating PacletManager object");

        String userAgent = productName + '/' + kernelVersion + " PM/" + pacletManagerVersion;

        this.httpHandler = new HttpHandler(tempDir,
			systemID,
			licenseID,
			mathID,
			activationKey,
			userAgent,
			language);

        // Manager data is kept per kernel version without patch level, for example
        // managerData_9.0.1.pmd. When this file is absent, restoreManagerData falls back to the
        // file with the highest older version.
        this.managerPersistentFile = new File(persistentDataDir,
			MANAGER_PERSISTENT_BASE_FILE_NAME + '_' + kernelVersionWithoutPatchLevel + ".pmd");
		// Paclet data is kept apart per protected mode, version and installation directory. The
		// directory string is hashed with stringHash. For example, protected mode, version 9.0.1
		// and a directory hashing to 3105 give pacletData_p_9.0.1_3105.pmd.
		this.pacletsPersistentFile = new File(persistentDataDir,
			PACLETS_PERSISTENT_BASE_FILE_NAME + '_' +
			(isProtectedMode ? "p_" : "") + kernelVersionWithoutPatchLevel + '_' +
			stringHash(mathematicaInstallationDirectory) + ".pmd");
		this.layoutDocsDir = new File(layoutDocsDir);

        this.systemPacletsDirs = new File[systemPacletsDirs.length];
        for (int i=0; i<systemPacletsDirs.length; i++) {
            this.systemPacletsDirs[i] = new File(systemPacletsDirs[i]);
        }

        this.applicationDirs = new File[applicationDirs.length];
        for (int i=0; i<applicationDirs.length; i++) {
            this.applicationDirs[i] = new File(applicationDirs[i]);
        }

        this.extraPacletsDirs = new ArrayList(extraPacletsDirs.length);
        for (int i=0; i<extraPacletsDirs.length; i++) {
            this.extraPacletsDirs.add(new File(extraPacletsDirs[i]));
        }

        // A missing, older, unreadable or different-release manager file, or an explicit fresh
        // start, makes restorePaclets run with forceRebuild. That also rebuilds the load-state map
        // and repairs the disabled list.
        final boolean forceRebuild = restoreManagerData() || freshStart;
        // The action holds only a weak reference to this manager, so the scheduler does not keep
        // the manager alive.
        this.pacletSerializeScheduler = new Scheduler(new PacletSerializeAction(this), SERIALIZE_INTERVAL, -1);
        // The restore runs off the constructor's thread. Callers that need the collection block in
        // getPacletCollection until restorePaclets publishes it.
        LowPriorityThread.invoke(
            new Runnable() {
                public void run() {
                    restorePaclets(forceRebuild);
                }
            },
            0
        );

        // set proxy info _before_ creating PacletSiteManager object
        httpHandler.setProxyInfo(useProxy,
                                 httpProxyHost, httpProxyPort,
                                 httpsProxyHost, httpsProxyPort,
                                 ftpProxyHost, ftpProxyPort,
                                 socksProxyHost, socksProxyPort);

        // The site manager receives the allowInternet value restored above, together with the
        // HttpHandler that already carries the restored proxy settings.
        this.pacletSiteManager = new PacletSiteManager(this,
                                                       kernelVersion,
                                                       this.persistentDataDir,
                                                       language,
                                                       httpHandler,
                                                       initPacletServers,
                                                       allowInternet);

        // Delete any directories in the user Paclets directory that contain no
        // PacletInfo.m file.
        LowPriorityThread.invoke(
            new Runnable() {
                public void run() {
                    // Holding installLock keeps this pass from running while installPaclet is
                    // creating or filling a directory under userPacletsDir.
                    synchronized (installLock) {
                        File[] pacletDirs = PacletManager.this.userPacletsDir.listFiles();
                        for (int i=0; i<pacletDirs.length; i++) {
                            File pacletDir = pacletDirs[i];
                            // SystemDocumentation has no PacletInfo.m of its own, because
                            // installPaclet copies everything except that file into it. It is
                            // therefore excluded from deletion.
                            if (!pacletDir.getName().equals("SystemDocumentation") &&
                                !new File(pacletDir, "PacletInfo.m").exists() // gross but a very cheap test
                            ) {
                                // Deletion failures are ignored. Any leftover directory is
                                // considered again the next time a manager is constructed.
                                try {
                                    FileUtils.deleteFile(pacletDir);
                                } catch (Exception e) {
                                    // ignore
                                }
                            }
                        }
                    }
                }
            },
            -2,
            15000
        );
    }

    //-----------------------------------------------------------------------------------
    //
    // Public Paclet moment-to-moment manipulation methods - lookups of various kinds
    //
    //-----------------------------------------------------------------------------------

    /**
     * Get wrapper object around the collection of Paclets currently used by the
     * PacletManager.  Waits until the collection has been restored.
     *
     * @return {@link PacletMultiCollection} the collection being used by the PacletManager
     */
    public PacletMultiCollection getPacletCollection() {
        // The loop guards against spurious wakeups. An interrupt is swallowed and the wait
        // continues, so callers cannot be interrupted out of this method. wait releases
        // pacletsLock, which lets restorePaclets take it to publish the collection and call
        // notifyAll.
        synchronized (pacletsLock) {
            while (paclets == null) {
                try {
                    pacletsLock.wait();
                }
                catch (InterruptedException e) {}
            }
            return paclets;
        }
    }

    public Expr[] getPacletExpressions(boolean includeDocs) {
        return getPacletCollection().getExpressions(includeDocs);
    }

    public Expr[] getUserPacletInformation() {
        // Each paclet is replaced in place by its information Expr, or removed if it has no
        // documentation main link. The list therefore ends up holding only Expr objects, which
        // lets the typed toArray below succeed.
        ArrayList userPaclets = getPacletCollection().getUserPaclets(kernelVersion, systemID);
        ListIterator iter = userPaclets.listIterator();
        while (iter.hasNext()) {
            IPaclet p = (IPaclet) iter.next();
            if (getMainLink(p) != null) {
                iter.set(getPacletInformation(p));
            }
            else {
                iter.remove();
            }
        }
        return (Expr[]) userPaclets.toArray(new Expr[userPaclets.size()]);
    }

    /**
     * Builds [name, paclet:link] pairs with the same search order as getMainLink, but using the
     * language argument rather than the manager's language. Paclets with no existing page are left
     * out. With forceRebuild, the collection is first replaced by a legacy rebuild over the
     * application directories.
     */
    public String[][] getUserPacletLinksOld(String language, boolean forceRebuild) {
        if (forceRebuild) {
            synchronized (pacletsLock) {
                // getPacletCollection is called while pacletsLock is held. The monitor is
                // reentrant, and if no collection exists yet, the wait inside it releases the
                // lock.
                paclets = getPacletCollection().cloneAndRebuildLegacy(applicationDirs);
            }
        }
        ArrayList userPaclets = getPacletCollection().getUserPaclets(kernelVersion, systemID);
        ArrayList userPacletLinks = new ArrayList();
        Iterator iter = userPaclets.iterator();
        while (iter.hasNext()) {
            IPaclet p = (IPaclet) iter.next();
            String name = p.getName();
            if (pickExistingDocResource(p.getDocResource(name, null, "", language, false)) != null) {
                userPacletLinks.add(new String[] {name, "paclet:" + name});
            }
            else {
                if (!"English".equals(language) &&
                    pickExistingDocResource(p.getDocResource(name, null, "", "English", false)) != null) {
                    userPacletLinks.add(new String[] {name, "paclet:" + name});
                }
                else {
                    Extension[] exts = p.getPacletInfo().getExtensions();
                    for (int i=0; i<exts.length; i++) {
                        if (exts[i] instanceof DocumentationExtension) {
                            DocumentationExtension d = (DocumentationExtension) exts[i];
                            if (d.getLinkBase() != null && pickExistingDocResource(p.getDocResource(d.getLinkBase(), null, "", language, false)) != null) {
                                userPacletLinks.add(new String[] {name, "paclet:" + d.getLinkBase()});
                                // Stops at the first documentation extension whose linkbase has a
                                // page, so each paclet contributes at most one pair.
                                break;
                            }
                            else if (!"English".equals(language) && d.getLinkBase() != null &&
                                     pickExistingDocResource(p.getDocResource(d.getLinkBase(), null, "", "English", false)) != null) {
                                userPacletLinks.add(new String[] {name, "paclet:" + d.getLinkBase()});
                                break;
                            }
                        }
                    }
                }
            }
        }
        int numPaclets = userPacletLinks.size();
        String[][] result = new String[numPaclets][];
        for (int i=0; i<numPaclets; i++) {
            result[i] = (String[]) userPacletLinks.get(i);
        }
        return result;
    }

    /**
     * Adds an extra directory to the list of directories searched for
     * Paclets.  Note that this is not serialized - it is lost if the
     * Paclet Manager is restarted.
     *
     * @param dir {@link String} filename of a directory to sneak
     * into the Paclet collection search list
     */
    public String addPacletDirectory(String dir, String currentMDir) {
        // The path is canonicalised against currentMDir so that different spellings of one
        // directory compare equal in the list. Returns the canonical path when the directory was
        // added. Returns null when it was already present, and in that case the collection is left
        // alone.
        String canonicalPath = MUtils.toCanonicalPath(dir, currentMDir);
        File f = new File(canonicalPath);
        if (!extraPacletsDirs.contains(f)) {
            extraPacletsDirs.add(f);
            synchronized (pacletsLock) {
                // The collection is replaced by a clone rebuilt with the complete new list of
                // extra directories.
                paclets = getPacletCollection().cloneAndRebuildExtra(
                    (File[]) extraPacletsDirs.toArray(new File[extraPacletsDirs.size()]));
            }
            return canonicalPath;
        }
        return null;
    }

    /**
     * Removes a directory from the list of directories searched for
     * Paclets.  Note that this is not serialized - it is not restored
     * if the Paclet Manager is restarted.
     *
     * @param dir {@link String} filename of a directory to remove
     * from the Paclet collection search list
     */
    public String removePacletDirectory(String dir, String currentMDir) {
        // Mirror of addPacletDirectory: null means the directory was not in the list, and nothing
        // is rebuilt.
        String canonicalPath = MUtils.toCanonicalPath(dir, currentMDir);
        File f = new File(canonicalPath);
        if (extraPacletsDirs.contains(f)) {
            extraPacletsDirs.remove(f);
            synchronized (pacletsLock) {
                paclets = getPacletCollection().cloneAndRebuildExtra(
                    (File[]) extraPacletsDirs.toArray(new File[extraPacletsDirs.size()]));
            }
            return canonicalPath;
        }
        return null;
    }

    /**
     * Reduces the FrontEnd Root triples from getExtensionResources (path, paclet name, prepend
     * flag) to pairs. Each pair holds the path and the prepend flag as the string true or false.
     */
    public String[][] getFEData() {
        String[][] feData = getExtensionResources(null, "FrontEnd",
                                                 "Root", null, null, null);
        String[][] result = new String[feData.length][2];
        for (int i=0; i<feData.length; i++) {
            result[i][0] = feData[i][0];
            result[i][1] = feData[i][2];
        }
        return result;
    }

    /**
     * Sets the loading state of the specified Paclet (1 = startup,
     * 2 = automatic, 3 = manual).  Setting it to the Paclet's default
     * loading state removes the stored override.
     * @param p {@link IPaclet} the Paclet to set the loading state of
     * @param state int new state of the Paclet
     * @return int previous loading state of the Paclet
     */
    public int setLoadState(IPaclet p, int state) {
		// The previous state is the stored override if there is one, otherwise the paclet's
		// default. Example with default 3: setting 2 stores the automatic value and returns 3.
		// Setting 3 later removes the entry and returns 2. Any state other than 1 or 2 is stored
		// as 3.
		boolean isTransientPaclet;
		int prevState;
        synchronized (loadStateDataLock) {
            String key = Utils.constructPacletKey(p);

			// Transient paclets keep their state in the map that is never written to disk.
			isTransientPaclet = getPacletCollection().isTransient(key);
			Map loadStateMap = isTransientPaclet ? transientLoadStateData : loadStateData;

			Integer prevLoadState = ((Integer) loadStateMap.get(key));
			int  defaultLoadState = p.getPacletInfo().getLoadingState();
            prevState = prevLoadState != null ? prevLoadState.intValue() : defaultLoadState;
            if (state != prevState) {
                if (state == defaultLoadState) {
					loadStateMap.remove(key);
                }
				else {
					loadStateMap.put(key, (state == 2 ? LOADINGSTATE_AUTOMATIC_INTEGER :
										   state == 1 ? LOADINGSTATE_STARTUP_INTEGER :
										   					  LOADINGSTATE_MANUAL_INTEGER));
                }
            }
        }
        // The file is written after loadStateDataLock is released, because serializeManagerData
        // takes managerSerializationLock and then loadStateDataLock. Changes to transient paclets
        // are not persisted.
        if (state != prevState && !isTransientPaclet) {
			serializeManagerData();
        }
        return prevState;
    }

    /**
     * Gets the loading state of the specified Paclet: the stored state if one
     * was set, otherwise the Paclet's default loading state, or -1 if the
     * Paclet has no Kernel extension.
     * @param p {@link IPaclet} the Paclet whose loading state is to be retrieved
     * @return int loading state of the Paclet
     */
    public int getLoadState(IPaclet p) {
        // When both maps hold a key, the persistent override takes precedence over the transient
        // one.
        Integer state;
        synchronized (loadStateDataLock) {
            String key = Utils.constructPacletKey(p);
            state = (Integer) loadStateData.get(key);
			if (state == null) {
				state = (Integer) transientLoadStateData.get(key);
			}
        }
        if (state == null) {
            // A Paclet without a Kernel extension reports -1.
            if (p.getExtension("Kernel", kernelVersion, systemID, language).size() == 0) {
                return -1;
            }
            return p.getPacletInfo().getLoadingState();
        }
        return state.intValue();
    }

    /**
     * With a null paclet, all enabled Kernel paclets are gathered using collection selector 3, and
     * only the newest version of each is kept. With a given paclet, only that paclet is used and
     * its enabled state is not checked.
     */
    public String[][] getDeclareLoadData(IPaclet paclet) {
        Collection paclets;
        if (paclet != null) {
            paclets = new ArrayList(1);
            paclets.add(paclet);
        }
        else {
            List matchingPaclets = new ArrayList();
            getPacletCollection().findMatching(matchingPaclets,
                                    null, null, null,
                                    kernelVersion, systemID,
                                    "Kernel", language, null, null, null, null,
                                    3);
            removeDisabledPaclets(matchingPaclets);
            paclets = Utils.keepOnlyLatestVersion(matchingPaclets);
        }
        return getDeclareLoadData0(paclets);
    }

    /**
     * Same as getDeclareLoadData(null), but the search is restricted by
     * PacletMultiCollection.ONLY_EXTRA.
     */
    public String[][] getTransientDeclareLoadData() {
        List matchingPaclets = new ArrayList();
        getPacletCollection().findMatching(matchingPaclets,
                                null, null, null,
                                kernelVersion, systemID,
                                "Kernel", language, null, null, null, null,
                                PacletMultiCollection.ONLY_EXTRA);
        removeDisabledPaclets(matchingPaclets);
        Collection paclets = Utils.keepOnlyLatestVersion(matchingPaclets);
        return getDeclareLoadData0(paclets);
    }

    /**
     * Only paclets whose effective load state is 2 (automatic) contribute. For each Kernel
     * extension, only its first context is used, and an entry is produced only if the extension
     * declares symbols. Example: context Foo` with symbols Bar and Baz gives {Foo`, Foo`Bar,
     * Foo`Baz}.
     */
    private String[][] getDeclareLoadData0(Collection paclets) {
        List declareLoadData = new ArrayList(paclets.size());
        Iterator iter = paclets.iterator();
        while (iter.hasNext()) {
            IPaclet p = (IPaclet) iter.next();
            if (getLoadState(p) == 2) {
                List appExts = p.getExtension("Kernel", kernelVersion, systemID, language);
                Iterator extIter = appExts.iterator();
                while (extIter.hasNext()) {
                    KernelExtension appExt = (KernelExtension) extIter.next();
                    String[] ctxts = appExt.getContexts();
                    if (ctxts.length > 0) {
                        String ctxt = ctxts[0];
                        String[] symbols = appExt.getSymbols();
                        if (symbols.length > 0) {
                            String[] data = new String[symbols.length+1];
                            data[0] = ctxt;
                            for (int i=0; i<symbols.length; i++) {
                                data[i+1] = ctxt + symbols[i];
                            }
                            declareLoadData.add(data);
                        }
                    }
                }
            }
        }
        return (String[][]) declareLoadData.toArray(new String[declareLoadData.size()][]);
    }

    /**
     * Without force, an existing file is left untouched. The output is a list of lists, each
     * holding a context followed by its fully qualified symbols, and each string is written by
     * FileUtils.writeInputFormString. Any exception is swallowed, and the writer is closed in
     * every case.
     */
    public void writeDeclareLoad(String fullPath, boolean force) {

		File declareLoadFile = new File(fullPath);
		Writer writer = null;

		if (force || !declareLoadFile.exists()) {
			try {
				String[][] data = getDeclareLoadData(null);

				writer = new BufferedWriter(
					new OutputStreamWriter(
						new FileOutputStream(declareLoadFile), "UTF-8"));

	            writer.write("{");
				for (int i=0; i<data.length; i++) {

					String[] ctxtAndSyms = data[i];
					// Entries built by getDeclareLoadData0 always hold a context plus at least one
					// symbol, so they pass this test.
					if (ctxtAndSyms.length >= 2) {  // garbage checking
						writer.write("{");
						for (int j=0; j<ctxtAndSyms.length; j++) {
							FileUtils.writeInputFormString(writer, ctxtAndSyms[j]);
							if (j < ctxtAndSyms.length -1) {
								writer.write(",");
							}
						}
						writer.write("}");

						if (i < data.length - 1) {
							writer.write(",");
						}
					}
				}
				writer.write("}");
			}
			catch (Exception e) {
	            // fail silently
            }
			finally {
				if (writer != null) {
					try {
						writer.close();
					}
					catch (IOException ee) {}
				}
			}
        }
    }

    /**
     * Selects paclets the same way as getDeclareLoadData. The load state tested in getPreloadData0
     * is 1 (startup).
     */
    public String[] getPreloadData(IPaclet p) {
        Collection paclets;
        if (p != null) {
            paclets = new ArrayList(1);
            paclets.add(p);
        }
        else {
            List matchingPaclets = new ArrayList();
            getPacletCollection().findMatching(matchingPaclets,
                                    null, null, null,
                                    kernelVersion, systemID,
                                    "Kernel", language, null, null, null, null,
                                    3);
            removeDisabledPaclets(matchingPaclets);
            paclets = Utils.keepOnlyLatestVersion(matchingPaclets);
        }
        return getPreloadData0(paclets);
    }

    public String[] getTransientPreloadData() {
        List matchingPaclets = new ArrayList();
        getPacletCollection().findMatching(matchingPaclets,
                                null, null, null,
                                kernelVersion, systemID,
                                "Kernel", language, null, null, null, null,
                                PacletMultiCollection.ONLY_EXTRA);
        removeDisabledPaclets(matchingPaclets);
        Collection paclets = Utils.keepOnlyLatestVersion(matchingPaclets);
        return getPreloadData0(paclets);
    }

    /**
     * For each startup paclet, every context of every Kernel extension is resolved to a file
     * through contextToFileName, with that paclet fixed. Contexts without a file are dropped, and
     * the order follows the paclet and extension order.
     */
    private String[] getPreloadData0(Collection paclets) {
        List preloadData = new ArrayList(paclets.size());
        Iterator iter = paclets.iterator();
        while (iter.hasNext()) {
            IPaclet p = (IPaclet) iter.next();
            if (getLoadState(p) == 1) {
                List appExts = p.getExtension("Kernel", kernelVersion, systemID, language);
                Iterator extIter = appExts.iterator();
                while (extIter.hasNext()) {
                    KernelExtension appExt = (KernelExtension) extIter.next();
                    String[] ctxts = appExt.getContexts();
                    for (int i=0; i<ctxts.length; i++) {
                        String ctxt = ctxts[i];
                        String path = contextToFileName(p, ctxt);
                        if (path != null) {
                            preloadData.add(path);
                        }
                    }
                }
            }
        }
        return (String[]) preloadData.toArray(new String[preloadData.size()]);
    }

    /**
     * Writes a flat list of preload file paths. Unlike writeDeclareLoad, it always overwrites the
     * file, and any exception is swallowed.
     */
    public void writePreload(String fullPath) {

		Writer writer = null;
		try {
			String[] data = getPreloadData(null);

			writer = new BufferedWriter(
				new OutputStreamWriter(
				new FileOutputStream(fullPath), "UTF-8"));

            writer.write("{");
			for (int i=0; i<data.length; i++) {
				FileUtils.writeInputFormString(writer, data[i]);
				if (i < data.length -1) {
					writer.write(",");
				}
			}
			writer.write("}");
        }
		catch (Exception e) {
            // fail silently
        }
		finally {
			if (writer != null) {
				try {
					writer.close();
				}
				catch (IOException ee) {}
			}
		}
    }

    /**
     * Removes load state entries for Paclets that are no longer in the collection.
     * @return boolean true if any entries were removed.
     */
    public boolean repairLoadStateData() {
        // Only removals from the persistent map cause a write; transient removals only affect the
        // return value. getPacletCollection is called while loadStateDataLock is held, so this
        // blocks until the collection exists.
        boolean wasChanged = false;
		boolean needsSerialize = false;
        synchronized (loadStateDataLock) {
            Iterator iter = loadStateData.keySet().iterator();
            while (iter.hasNext()) {
                String pacletKey = (String) iter.next();
           		IPaclet p = getPacletCollection().get(pacletKey);
     			if (p == null) {
                    iter.remove();
                    needsSerialize = true;
    				wasChanged = true;
            	}
            }
            iter = transientLoadStateData.keySet().iterator();
            while (iter.hasNext()) {
                String pacletKey = (String) iter.next();
           		IPaclet p = getPacletCollection().get(pacletKey);
     			if (p == null) {
                    iter.remove();
    				wasChanged = true;
            	}
            }
        }
		if (needsSerialize) {
			serializeManagerData();
		}
		return wasChanged;
    }

    /**
     * Selects paclets the same way as getDeclareLoadData, with a single given paclet used as is.
     */
    public String[] getFunctionInformationPaths(IPaclet paclet) {
        Collection paclets;
        if (paclet != null) {
            paclets = new ArrayList(1);
            paclets.add(paclet);
        }
        else {
            List matchingPaclets = new ArrayList();
            getPacletCollection().findMatching(matchingPaclets,
                                    null, null, null,
                                    kernelVersion, systemID,
                                    "Kernel", language, null, null, null, null,
                                    3);
            removeDisabledPaclets(matchingPaclets);
            paclets = Utils.keepOnlyLatestVersion(matchingPaclets);
        }
        return getFunctionInformationPaths0(paclets);
    }

    public String[] getTransientFunctionInformationPaths() {
        List matchingPaclets = new ArrayList();
        getPacletCollection().findMatching(matchingPaclets,
                                null, null, null,
                                kernelVersion, systemID,
                                "Kernel", language, null, null, null, null,
                                PacletMultiCollection.ONLY_EXTRA);
        removeDisabledPaclets(matchingPaclets);
        Collection paclets = Utils.keepOnlyLatestVersion(matchingPaclets);
        return getFunctionInformationPaths0(paclets);
    }

    /**
     * For each automatic (state 2) paclet, looks for TextResources/FunctionInformation.m under
     * location/root/extension-root of every Kernel extension. Only paths that exist as files are
     * kept.
     */
    public String[] getFunctionInformationPaths0(Collection paclets) {
        List functionInfoPaths = new ArrayList(paclets.size() + 10);
        Iterator iter = paclets.iterator();
        while (iter.hasNext()) {
            IPaclet p = (IPaclet) iter.next();
            if (getLoadState(p) == 2) {
                String pacletLocation = p.getLocation();
                String pacletRoot = p.getRoot();
                File fullPathToPacletRoot = new File(pacletLocation, pacletRoot);
                List kernExts = p.getExtension("Kernel", kernelVersion, systemID, language);
                Iterator extIter = kernExts.iterator();
                while (extIter.hasNext()) {
                    KernelExtension kernExt = (KernelExtension) extIter.next();
                    String fullPath = checkExistence(fullPathToPacletRoot, kernExt.getRoot(), "TextResources/FunctionInformation.m");
                    if (fullPath != null) {
                        functionInfoPaths.add(fullPath);
                    }
                }
            }
        }
        return (String[]) functionInfoPaths.toArray(new String[functionInfoPaths.size()]);
    }

    /**
     * Always overwrites the file and swallows any exception.
     */
    public void writeFunctionInformation(String fullPath) {

		Writer writer = null;
		try {
			String[] data = getFunctionInformationPaths(null);

			writer = new BufferedWriter(
				new OutputStreamWriter(
				new FileOutputStream(fullPath),"UTF-8"));

            writer.write("{");
			for (int i=0; i<data.length; i++) {
				FileUtils.writeInputFormString(writer, data[i]);
				if (i < data.length -1) {
					writer.write(",");
				}
			}
			writer.write("}");
        }
		catch (Exception e) {
            // fail silently
        }
		finally {
			if (writer != null) {
				try {
					writer.close();
				}
				catch (IOException ee) {}
			}
		}
    }


    /**
     * Enables/disables a Paclet for moment-to-moment computation in the
     * current kernel
     * @param p {@link IPaclet} to enable/disable
     * @param enable boolean true to enable, false to disable
     * @return boolean indicating the previous state of the Paclet
     * @throws PacletException if the Paclet is packed or remote
     */
    public boolean setEnabled(IPaclet p, boolean enable)
        throws PacletException
    {
        // Only installed paclets can be toggled. The return value is the state before the call,
        // where enabled means the key is on neither disabled list.
        if (p.isPacked() || p.isRemote()) {
            throw new PacletException(PacletException.PACLET_NOT_INSTALLED2, p.getName());
        }

		String key = Utils.constructPacletKey(p);

		boolean wasEnabled;
		boolean needSerialization = false;
		synchronized (disabledListLock) {

			boolean wasOnDisabledList = disabledList.contains(key);
			boolean wasOnTransientDisabledList = transientDisabledList.contains(key);

			wasEnabled = (!wasOnDisabledList && !wasOnTransientDisabledList);

			// Enabling removes the key from the persistent list if it is there, otherwise from the
			// transient list. Disabling puts it on the list that matches whether the collection
			// treats the key as transient. Only persistent changes need a write.
			if (enable != wasEnabled) {
				if (enable) {
					if (wasOnDisabledList) {
						disabledList.remove(key);
						needSerialization = true;
					}
					else {
						transientDisabledList.remove(key);
					}
				}
				else {
					boolean isTransientPaclet = getPacletCollection().isTransient(key);
					if (isTransientPaclet) {
						transientDisabledList.add(key);
					}
					else {
						disabledList.add(key);
						needSerialization = true;
					}
				}
			}
		}
		// Runs after disabledListLock is released, because serializeManagerData takes
		// managerSerializationLock and then disabledListLock.
		if (needSerialization) {
			serializeManagerData();
		}
		return wasEnabled;
    }

    public boolean enable(IPaclet[] pacletsToEnable) throws PacletException {
        return true;
    }

	/**
	* Returns a boolean representing whether a Paclet is currently enabled.
	*
	* @param p {@link IPaclet} to check
	* @return boolean true if the Paclet is installed and not disabled
	*/

	public boolean isEnabled(IPaclet p) {
		// Packed and remote paclets count as not enabled, whatever the lists contain.
		if (p.isPacked() || p.isRemote()) {
			return false;
		}

		String key = Utils.constructPacletKey(p);

		boolean enabled;
		synchronized (disabledListLock) {
			enabled = !disabledList.contains(key) && !transientDisabledList.contains(key);
		}
		return enabled;
    }

    /**
     * Removes disabled-list entries for Paclets that are no longer in the
     * collection.  Generally this is only called from the methods in PacletManager.
	 * @return boolean true if the persistent disabled list was changed.
     */
    public boolean repairDisabledList() {
        // Works like repairLoadStateData but does not write the file itself. restorePaclets calls
        // serializeManagerData after calling this.
        boolean wasChanged = false;
        synchronized (disabledListLock) {
            Iterator iter = disabledList.iterator();
            while (iter.hasNext()) {
                String pacletKey = (String) iter.next();
           		IPaclet p = getPacletCollection().get(pacletKey);
     			if (p == null) {
                    iter.remove();
                    wasChanged = true;
            	}
            }
            iter = transientDisabledList.iterator();
            while (iter.hasNext()) {
                String pacletKey = (String) iter.next();
           		IPaclet p = getPacletCollection().get(pacletKey);
     			if (p == null) {
                    iter.remove();
                    // don't write to disk
            	}
            }			
        }
        return wasChanged;
    }

	//-----------------------------------------------------------------------------------
    //
    // Public Paclet preference methods - get/set
    //
    //-----------------------------------------------------------------------------------

    public boolean isAllowInternet() {
        return allowInternet;
    }

    public void setAllowInternet(boolean allow) {
        if (allowInternet != allow) {
            allowInternet = allow;
            serializeManagerData();
        }
    }

    public boolean isDocAutoUpdate() {
        return allowDocAutoUpdate;
    }

    public void setDocAutoUpdate(boolean allow) {
        if (allowDocAutoUpdate != allow) {
            allowDocAutoUpdate = allow;
            serializeManagerData();
        }
    }

    public boolean isDataAutoUpdate() {
        return allowDataAutoUpdate;
    }

    public void setDataAutoUpdate(boolean allow) {
        if (allowDataAutoUpdate != allow) {
            allowDataAutoUpdate = allow;
            serializeManagerData();
        }
    }

    public PacletSiteManager getPacletSiteManager() {
        return this.pacletSiteManager;
    }

    public HttpClient getHttpClient() {
        return this.httpHandler.getHttpClient();
    }

    public HttpHandler getHttpHandler() {
        return this.httpHandler;
    }

    public static String getJavaVersion() {
        return System.getProperty("java.version");
    }

    /**
     * location is canonicalised so that different spellings of one directory give the same value.
     * internal is tri-state: null matches all, True matches only internal paclets, any other
     * string only non-internal ones. enabled and loadingState filter afterwards: enabled True
     * keeps enabled paclets and any other value keeps disabled ones. loadingState Manual means 3,
     * Startup means 1, and any other value means 2.
     */
    public IPaclet[] findPaclets(String pacletName,
                                 String pacletVersion,
                                 String location,
                                 String systemID,
                                 String mVersion,
                                 String extensionType,
                                 String context,
                                 String creator,
                                 String publisher,
                                 String enabled,
                                 String loadingState,
                                 String internal,
                                 boolean skipDocPaclets) {
        ArrayList matchingPaclets = new ArrayList();
        if (location != null) {
            location = FileUtils.safeCanonicalPath(new File(location));
        }
        int collectionsToSearch = skipDocPaclets ? PacletMultiCollection.SKIP_DOCS : PacletMultiCollection.ALL_COLLECTIONS;
        Boolean includeInternals = internal == null ? null : (internal.equals("True") ? Boolean.TRUE : Boolean.FALSE);
        getPacletCollection().findMatching(matchingPaclets,
                                           pacletName, pacletVersion, context, mVersion, systemID, extensionType,
                                           null, creator, publisher, includeInternals, location, collectionsToSearch);
        boolean matchAllEnabled = (enabled == null);
        boolean matchAllLoading = (loadingState == null);
        if (!matchAllEnabled || !matchAllLoading) {
            Iterator iter = matchingPaclets.iterator();
            while (iter.hasNext()) {
                IPaclet p = (IPaclet) iter.next();
                if (!matchAllEnabled) {
                    boolean reqEnabled = enabled.equals("True");
                    if (reqEnabled != isEnabled(p)) {
                        iter.remove();
                        // continue skips the load-state test once the paclet is removed, because a
                        // second iter.remove on the same element would throw
                        // IllegalStateException.
                        continue;
                    }
                }
                if (!matchAllLoading) {
                    int loadState = getLoadState(p);
                    int reqLoadState = loadingState.equals("Manual") ?
                        3 : (
                            loadingState.equals("Startup") ?
                                1 : 2);
                    if (reqLoadState != loadState) {
                        iter.remove();
                    }
                }
            }
        }
        Utils.sortPacletsByVersion(matchingPaclets);
        return
            (IPaclet[]) matchingPaclets.toArray(new IPaclet[matchingPaclets.size()]);
    }

    /**
     * Converts the findPaclets results to expressions, keeping their sorted order.
     */
    public Expr[] findPacletExpressions(String pacletName,
                                        String pacletVersion,
                                        String location,
                                        String systemID,
                                        String mVersion,
                                        String extensionType,
                                        String context,
                                        String creator,
                                        String publisher,
                                        String enabled,
                                        String loadingState,
                                        String internal,
                                        boolean skipDocPaclets) {
        IPaclet [] ps = findPaclets(pacletName, pacletVersion, location,
                                    systemID, mVersion, extensionType, context,
                                    creator, publisher, enabled, loadingState, internal, skipDocPaclets);
        Expr[] result = new Expr[ps.length];
        for (int i=0; i<ps.length; i++) {
            result[i] = ps[i].toExpressionForm();
        }
        return result;
    }

    /**
     * Searches every site's collection, or only the site whose base URL equals location exactly.
     * Unlike createPacletInstaller, it does not consult the site's enabled or internet flags.
     */
    public IPaclet[] findPacletsRemote(String pacletName,
                                       String pacletVersion,
                                       String location,
                                       String systemID,
                                       String mVersion,
                                       String extensionType,
                                       String context,
                                       String creator,
                                       String publisher)
    {
        ArrayList matchingPaclets = new ArrayList();
        List sites = pacletSiteManager.getPacletSites();
        Iterator siteIterator = sites.iterator();
        while (siteIterator.hasNext()) {
            PacletSite ps = (PacletSite) siteIterator.next();
            if (location == null || location.equals(ps.getBaseURL())) {
                ps.getPacletCollection().findMatching(matchingPaclets,
                                               pacletName, pacletVersion, context,
                                               mVersion, systemID, extensionType,
                                               null, creator, publisher, null, location);
            }
        }
        Utils.sortPacletsByVersion(matchingPaclets);
        return
            (IPaclet[]) matchingPaclets.toArray(new IPaclet[matchingPaclets.size()]);
    }

    public Expr[] findPacletExpressionsRemote(String pacletName,
                                              String pacletVersion,
                                              String location,
                                              String systemID,
                                              String mVersion,
                                              String extensionType,
                                              String context,
                                              String creator,
                                              String publisher) {
        IPaclet [] ps = findPacletsRemote(pacletName, pacletVersion, location,
                                          systemID, mVersion, extensionType, context,
                                          creator, publisher);
        Expr[] result = new Expr[ps.length];
        for (int i=0; i<ps.length; i++) {
            result[i] = ps[i].toExpressionForm();
        }
        return result;
    }

    /**
     * Locations starting with http: or file: are treated as site URLs and used verbatim; anything
     * else is canonicalised as a directory path. Only URL locations fall back to the site
     * collections, and the search stops at the first site that holds the key.
     */
    public IPaclet lookupPaclet(String qualifiedName, String location) {
        boolean isURL = location.startsWith("http:") || location.startsWith("file:");
        String canonicalLocation = isURL ? location : FileUtils.safeCanonicalPath(new File(location));
		String key = Utils.constructPacletKey(qualifiedName, canonicalLocation);
        IPaclet p = getPacletCollection().get(key);
        if (p == null && isURL) {
            List sites = pacletSiteManager.getPacletSites();
            Iterator siteIterator = sites.iterator();
            while (siteIterator.hasNext()) {
                if (p != null) {
                    break;
                }
                PacletSite ps = (PacletSite) siteIterator.next();
                p = ps.getPacletCollection().get(key);
            }
        }
        return p;
    }

    public Expr lookupPacletExpression(String qualifiedName, String location) {
        IPaclet p = lookupPaclet(qualifiedName, location);
        return p == null ? null : p.toExpressionForm();
    }

    public Expr getPacletInformation(String qualifiedName, String location) {
        IPaclet p = lookupPaclet(qualifiedName, location);
        return p == null ? null : getPacletInformation(p);
    }

    /**
     * Builds a makePacletInformation call with 22 positional arguments. The order is the contract
     * with the receiving function, so arguments must be added or moved on both sides together. An
     * empty system ID list becomes the symbol All, and a missing main link becomes the empty
     * string.
     */
    public Expr getPacletInformation(IPaclet p) {
        IPacletInfo pi = p.getPacletInfo();

        Expr name = new Expr(pi.getName());
        Expr version = new Expr(pi.getVersion());
        Expr buildNumber = new Expr(pi.getBuildNumber());
        Expr qualifiedName = new Expr(pi.getQualifiedName());
        Expr location = new Expr(p.getLocation());
        Expr desc = new Expr(pi.getDescription());
        String link = getMainLink(p);
        Expr mainLink = new Expr(link != null ? link : "");
        Expr root = new Expr(p.getRoot());

        String[] ctxtStrs = getContexts(p);
        int numContexts = ctxtStrs.length;
        Expr[] ctxts = new Expr[numContexts];
        for (int i=0; i<numContexts; i++) {
            ctxts[i] = new Expr(ctxtStrs[i]);
        }
        Expr contexts = new Expr(Expr.SYM_LIST, ctxts);

        Extension[] extsArray = pi.getExtensions();
        int numExts = extsArray.length;
        Expr[] exts = new Expr[numExts];
        for (int i=0; i<numExts; i++) {
            exts[i] = new Expr(extsArray[i].getName());
        }
        Expr extensions = new Expr(Expr.SYM_LIST, exts);

        Expr mVersion = new Expr(pi.getMathematicaVersion());

        int numSysIDs = pi.getSystemIDs().length;
        Expr[] ids = new Expr[numSysIDs];
        for (int i=0; i<numSysIDs; i++) {
            ids[i] = new Expr(pi.getSystemIDs()[i]);
        }
        Expr sysIDs = numSysIDs > 0 ? new Expr(Expr.SYM_LIST, ids) : new Expr(Expr.SYMBOL, "All");

        Expr id = new Expr(pi.getID());
        Expr creator = new Expr(pi.getCreator());
        Expr creatorURL = new Expr(pi.getCreatorURL());
        Expr publisher = new Expr(pi.getPublisher());
        Expr supportContact = new Expr(pi.getSupportContact());
        Expr thumbnail = new Expr(pi.getThumbnail());
        Expr isInstalled = !p.isPacked() && !p.isRemote() ? Expr.SYM_TRUE : Expr.SYM_FALSE;
        Expr isEnabled = isEnabled(p) && !p.isPacked() && !p.isRemote() ? Expr.SYM_TRUE : Expr.SYM_FALSE;
        // This is -1 when the paclet has no Kernel extension.
        Expr loadState = new Expr(getLoadState(p));
        Expr isInternal = pi.isInternal() ? Expr.SYM_TRUE : Expr.SYM_FALSE;

		Expr head = new Expr(Expr.SYMBOL, "PacletManager`Package`makePacletInformation");
        return new Expr(head, new Expr[] {name, version, buildNumber, qualifiedName, location, desc,
                                          mainLink, root, contexts, extensions, mVersion, sysIDs,
                                          id, creator, creatorURL, publisher, supportContact, thumbnail,
                                          isInstalled, isEnabled, loadState, isInternal
        });
    }

    //-----------------------------------------------------------------------------------
    //
    // Public methods to retrieve and manipulate PacletSite information
    //
    //-----------------------------------------------------------------------------------

    public PacletSite[] getPacletSites() {
        return (PacletSite[]) pacletSiteManager.getPacletSites().toArray(new PacletSite[0]);
    }

    /**
     * Matches the base URL without regard to case, and returns null when no site matches.
     */
    public PacletSite lookupPacletSite(String url) {
        List sites = pacletSiteManager.getPacletSites();
        Iterator iter = sites.iterator();
        while (iter.hasNext()) {
            PacletSite ps = (PacletSite) iter.next();
            if (ps.getBaseURL().equalsIgnoreCase(url)) {
                return ps;
            }
        }
        return null;
    }

    /**
     * Registers this manager as a listener on the new site, so the siteUpdated and
     * pacletDownloaded statistics are recorded. Nothing is registered when the site manager
     * returns null.
     */
    public PacletSite addPacletSite(String siteURL, String name, boolean isInternet, boolean prepend) {
        PacletSite ps = pacletSiteManager.addPacletSite(siteURL, name, isInternet, prepend);
        if (ps != null) {
            ps.addPacletSiteListener(this);
        }
        return ps;
    }

    public PacletSite addPacletSite(String siteURL, String name, boolean isInternet) {
        return addPacletSite(siteURL, name, isInternet, false);
    }

    public PacletSite renamePacletSite(String siteURL, String name) {
        return pacletSiteManager.renamePacletSite(siteURL, name);
    }

    public PacletSite removePacletSite(String siteURL) {
        return pacletSiteManager.removePacletSite(siteURL);
    }

    public PacletSite updatePacletSite(String siteURL, boolean async) {
        return pacletSiteManager.updatePacletSite(httpHandler, siteURL, async);
    }

    /**
     * Reports failure by returning the exception instead of throwing it; null means the URL is
     * reachable. The first site whose download URL is a prefix of url has its last exception
     * recorded or cleared. A malformed URL leaves site state untouched.
     */
    public Exception testConnectivity(String url) {
        PacletSite siteUsed = null;
        try {
            List sites = pacletSiteManager.getPacletSites();
            Iterator siteIterator = sites.iterator();
            while (siteIterator.hasNext()) {
                PacletSite ps = (PacletSite) siteIterator.next();
                if (url.startsWith(ps.getDownloadURL())) {
                    siteUsed = ps;
                    break;
                }
            }
            httpHandler.checkURLExists(new URL(url));
            if (siteUsed != null) {
                siteUsed.setLastException(null);
            }
            return null;
        }
        catch (MalformedURLException e) {
            return e;
        }
        catch (HttpHandlerException ee) {
            if (siteUsed != null) {
                siteUsed.setLastException(ee);
            }
            return ee;
        }
    }

    /**
     * Records the update only for sites whose last operation succeeded and whose base URL ends
     * with the fixed host suffix. The change is then persisted at once.
     */
    public void siteUpdated(PacletSiteEvent evt) {
        PacletSite ps = evt.ps;
        if (ps.getLastException() == null && ps.getBaseURL().endsWith(".vendor.example")) {
            lastUpdatedSiteDate = new Date();
            lastUpdatedSite = ps.getDownloadURL();
            serializeManagerData();
        }
    }

    /**
     * Counts a download under the same conditions as siteUpdated and writes the manager file
     * immediately.
     */
    public void pacletDownloaded(PacletSiteEvent evt) {
        PacletSite ps = evt.ps;
        if (ps.getLastException() == null && ps.getBaseURL().endsWith(".vendor.example")) {
            lastUsedSiteDate = new Date();
            lastUsedSite = ps.getDownloadURL();
            numPacletsDownloaded++;
            serializeManagerData();
        }
    }

    public String getLastUpdatedSite() {
        return lastUpdatedSite;
    }

    public Date getLastUpdatedSiteDate() {
        return lastUpdatedSiteDate;
    }

    public String getLastUsedSite() {
        return lastUsedSite;
    }

    public Date getLastUsedSiteDate() {
        return lastUsedSiteDate;
    }

    public int getNumPacletsDownloaded() {
        return numPacletsDownloaded;
    }

    //-----------------------------------------------------------------------------------
    //
    // Public Paclet stateful management and manipulation methods
    //
    //-----------------------------------------------------------------------------------

    public URLFetcher createURLFetcher(String url, String outFile, boolean wantHeaders)
    {
        return httpHandler.createURLFetcher(url, outFile, wantHeaders);
    }

    /**
     * Picks the first matching site paclet, in findPacletsRemote's sorted order, whose site is
     * known and enabled and is allowed by the internet setting. Non-internet sites qualify even
     * when internet use is off. Returns null if no paclet qualifies.
     */
    public PacletInstaller createPacletInstaller(String pacletName, String pacletVersion) {
        IPaclet[] pa =
            findPacletsRemote(pacletName, pacletVersion, null, systemID, kernelVersion,
                              null, null, null, null);
        for (int i=0; i<pa.length; i++) {
            IPaclet p = pa[i];
            PacletSite ps = getPacletSiteManager().getPacletSite(p.getLocation());
            if (ps != null && ps.isEnabled() && (isAllowInternet() || !ps.isInternet())) {
                return PacletInstaller.create(p, userPacletsDir, this, ps, httpHandler, true);
            }
        }
        return null;
    }

    public PacletInstaller createPacletInstaller(IPaclet p) {
        return createPacletInstaller(p, true);
    }

    /**
     * force is passed through to PacletInstaller.create. resolveDocResource passes false when a
     * local paclet already matched the request.
     */
    public PacletInstaller createPacletInstaller(IPaclet p, boolean force) {
        PacletSite ps = getPacletSiteManager().getPacletSite(p.getLocation());
        return PacletInstaller.create(p, userPacletsDir, this, ps, httpHandler, force);
    }

    /**
     * Reads the packed file's PacletInfo first, then holds installLock for the whole check, unpack
     * and add sequence. Paclets of the system docs group are merged into userSystemDocsDir; any
     * other paclet is unpacked into a directory named after its qualified name. Returns the new
     * paclet, or null when the same paclet was already installed in that directory.
     */
    public IPaclet installPaclet(String pacletFilePath, boolean allowOverwrite) throws PacletException, IOException
    {
        logger.info("Installing paclet from file: " + pacletFilePath);

		File pacletFile = new File(pacletFilePath);
		File installDir = userPacletsDir;
		IPaclet newPaclet = null;

        IPaclet[] pa = PacletFactory.createPaclets(pacletFile);
        // Only the first paclet described by the file is installed.
        IPaclet packedPaclet = pa[0];
        IPacletInfo pi = packedPaclet.getPacletInfo();

		boolean didInstall = true;

        boolean isSystemDocs = Utils.isSystemDocsGroup(pi);
        synchronized (installLock) {
            // Without overwrite permission, an existing collection entry at the directory the
            // unpack would create is rejected with INSTALLING_DUPLICATE. System docs skip this
            // check because they merge into a shared directory.
            if (!allowOverwrite && !isSystemDocs) {
				File willBeNewLocation = new File(installDir, pi.getQualifiedName());
				String willBeNewCanonicalLocation = FileUtils.safeCanonicalPath(willBeNewLocation);
				IPaclet existing = getPacletCollection().get(
					Utils.constructPacletKey(pi.getQualifiedName(), willBeNewCanonicalLocation));
                if (existing != null) {
                    throw new PacletException(PacletException.INSTALLING_DUPLICATE, existing.getName());
                }
            }

			PacletPacker unPacker = new PacletPacker();
			unPacker.addSourceLocation(pacletFile);
			if (isSystemDocs) {
				// Unpack into the temp directory first
				String newTempDirName = pi.getQualifiedName();
				File newTempPacletDir = new File(tempDir, newTempDirName);
				// Deletion of an existing temporary directory with the same name is attempted
				// before unpacking.
				if (newTempPacletDir.exists()) {
					newTempPacletDir.delete();
				}

				unPacker.setDestination(tempDir);
				newTempPacletDir = unPacker.unpack();

                // First check - is there more than just the PacletInfo.m file? Then look for extensions.
			    if (newTempPacletDir.list().length < 2) {
		            throw new PacletException(PacletException.MALFORMED_SYSTEMDOCS_PACLET, pi.getName());
				}
				Extension[] extensions = pi.getExtensions();
				boolean hasDocExtension = false;
				for (int i=0; i<extensions.length; i++) {
					if (extensions[i] instanceof DocumentationExtension) {
						DocumentationExtension d = (DocumentationExtension) extensions[i];
						hasDocExtension = true;

                        // Copy the unpacked contents, except PacletInfo.m, into the user SystemDocumentation directory
						String[] contents = newTempPacletDir.list();
                        // The copy merges into userSystemDocsDir alongside the contents of earlier
                        // system docs installs. PacletInfo.m is left out, which is why the startup
                        // cleanup exempts that directory.
                        for (int j=0; j<contents.length; j++) {
                            if (!contents[j].equals("PacletInfo.m")) {
								FileUtils.copy(
									new File(newTempPacletDir,  contents[j]),
									new File(userSystemDocsDir, contents[j]));
                            }
                        }
					}
				}
                // cleanup tempdir operation
                FileUtils.deleteFile(newTempPacletDir);

                // Second check - documentation extension present?
			    if (!hasDocExtension) {
				    throw new PacletException(PacletException.DOC_EXTENSION_MISSING, pi.getName());
				}

                // The resulting paclet is located at the shared SystemDocumentation directory and
                // is added to the doc collection below.
                newPaclet = PacletFactory.createPaclet(pi, FileUtils.safeCanonicalPath(userSystemDocsDir));
			}
			else {
				boolean doUnpack = true;
				File newPacletDir = new File(installDir, pi.getQualifiedName());
				// An existing directory may hold a paclet the collection has not picked up yet, so
				// the forced restore rebuilds from disk before the lookup. This runs while
				// installLock is held.
				if (newPacletDir.exists()) {
					// this call is necessary to detect whether or not we're already installed
					restorePaclets(true);
					IPaclet existingPaclet = lookupPaclet(pi.getQualifiedName(), FileUtils.safeCanonicalPath(newPacletDir));
					if (existingPaclet != null) {
						// already installed; skip
	                    doUnpack = false;
						didInstall = false;
				        logger.info("Paclet " + existingPaclet.getName() + " was already present; skipping install.");
					}
				}
				if (doUnpack) {
					unPacker.setDestination(installDir);
					File resultDir = unPacker.unpack();
					IPaclet[] newPaclets = PacletFactory.createPaclets(resultDir);
					// Unpacking one paclet file is expected to give one paclet directory. With
					// assertions disabled, the first paclet found is used.
					assert newPaclets.length == 1;
					newPaclet = newPaclets[0];
				}
			}

			if (didInstall) {
				if (isSystemDocs) {
					getPacletCollection().addDoc(newPaclet);
				}
				else {
					getPacletCollection().add(newPaclet);
				}
			}
        }
        if (newPaclet != null) {
            logger.info("Finished installing paclet " + newPaclet.getName());
        }
		// Saving the collection is scheduled only when something was actually added.
		if (didInstall) {
			pacletSerializeScheduler.schedule();
		}
        return newPaclet;

    }

    /**
     * The paclet is removed from the collection first. A paclet that is not present (NOT_PRESENT)
     * or cannot be removed (CANNOT_BE_REMOVED_LAYOUT) is therefore rejected before any stored
     * state or files change. Stored load state and disabled entries are then reset, which drops
     * persistent overrides, and the files are deleted last.
     */
    public void uninstallPaclet(IPaclet p) throws PacletException, IOException {

        if (p.isPacked() || p.isRemote()) {
            throw new PacletException(PacletException.PACLET_NOT_INSTALLED, p.getName());
        }

        int result = getPacletCollection().remove(p);
        if (result == PacletMultiCollection.NOT_PRESENT) {
            throw new PacletException(PacletException.PACLET_NOT_INSTALLED, p.getName());
        }
		else if (result == PacletMultiCollection.CANNOT_BE_REMOVED_LAYOUT) {
			throw new PacletException(PacletException.CANNOT_UNINSTALL_SYSTEM_PACLET, p.getName());
		}
        // reset the stored state
		setLoadState(p, p.getPacletInfo().getLoadingState());
        setEnabled(p, true);
        pacletSerializeScheduler.schedule();
        p.deleteContents();
    }

    //-----------------------------------------------------------------------------------
    //
    // Public methods to retrieve Paclet information suitable for use by the front-end
    // in certain different situations.
    //
    //-----------------------------------------------------------------------------------

    public String contextToFileName(IPaclet paclet, String ctxt) {
        ArrayList matchingPaclets = new ArrayList();
        if (paclet != null) {
            matchingPaclets.add(paclet);
        }
        else {
            getPacletCollection().findMatching(matchingPaclets,
                                    null, null, ctxt, kernelVersion,
                                    systemID, null,
                                    null, null, null, null, null,
                                    PacletMultiCollection.SKIP_DOCS);
        }
        // A paclet passed in explicitly is also dropped here if it is disabled.
        removeDisabledPaclets(matchingPaclets);
        if (matchingPaclets.size() > 0) {
            Utils.sortPacletsByVersion(matchingPaclets);
            // Only the first paclet after sorting is examined.
            IPaclet p = (IPaclet) matchingPaclets.get(0);
            String pacletLocation = p.getLocation();
            String pacletRoot = p.getRoot();
            File fullPathToPacletRoot = new File(pacletLocation, pacletRoot);
            List pairs = p.getContextPath(ctxt);
            Iterator pairIterator = pairs.iterator();
            while (pairIterator.hasNext()) {
                List appRootAndCtxtPath = (List) pairIterator.next();
                String appRoot = (String) appRootAndCtxtPath.get(0);
                String ctxtPath = (String) appRootAndCtxtPath.get(1);
                if (ctxtPath == null) {
                    // Example: Foo` has its only backquote at the end, so it is top-level. In
                    // Foo`Bar` the first backquote is at index 3, not at the end, so it is a
                    // sub-context and init.m is skipped.
                    boolean isSubContext = ctxt.indexOf('`') != ctxt.length()-1;
                    // init.m is not used for sub-contexts
                    if (!isSubContext) {
                        String fullPath = checkExistence(fullPathToPacletRoot, appRoot, "init.m");
                        if (fullPath != null) {
                            return fullPath;
                        }
                    }
                    String defaultContextPath = Utils.contextToPath(ctxt);
                    // Look for the file itself, then for the same path with an "x" appended,
                    // then for an "x"-suffixed directory holding a per-SystemID file.
                    String fullPath = checkExistence(fullPathToPacletRoot, appRoot, defaultContextPath);
                    if (fullPath != null) {
                        return fullPath;
                    }
                    // For the Kernel root, also look directly in the paclet root.
                    if (appRoot.equals("Kernel")) {
                        fullPath = checkExistence(fullPathToPacletRoot, ".", defaultContextPath);
                        if (fullPath != null) {
                            return fullPath;
                        }
                    }
                    fullPath = checkExistence(fullPathToPacletRoot, appRoot, defaultContextPath + "x");
                    if (fullPath != null) {
                        return fullPath;
                    }
                    // For the Kernel root, also look directly in the paclet root.
                    if (appRoot.equals("Kernel")) {
                        fullPath = checkExistence(fullPathToPacletRoot, ".", defaultContextPath + "x");
                        if (fullPath != null) {
                            return fullPath;
                        }
                    }
                    // Final candidate: appRoot/<path>x/<systemID>/<path>x, a system-specific file
                    // inside an x-suffixed directory.
                    File mxDir = new File(fullPathToPacletRoot, appRoot + '/' + defaultContextPath + "x");
                    if (mxDir.exists() && mxDir.isDirectory()) {
                        fullPath = checkExistence(mxDir, systemID, defaultContextPath + 'x'); // extra x
                        if (fullPath != null) {
                            return fullPath;
                        }
                    }
                    // For the Kernel root, also look directly in the paclet root.
                    if (appRoot.equals("Kernel")) {
                        mxDir = new File(fullPathToPacletRoot, defaultContextPath + "x");
                        if (mxDir.exists() && mxDir.isDirectory()) {
                            fullPath = checkExistence(mxDir, systemID, defaultContextPath + 'x'); // extra x
                            if (fullPath != null) {
                                return fullPath;
                            }
                        }
                    }
                }
                else {
                    String fullPath = checkExistence(fullPathToPacletRoot, appRoot, ctxtPath);
                    if (fullPath != null) {
                        return fullPath;
                    }
                }
            }
        }

        // Otherwise look up the paclet providing the first context segment and
        // search for the rest of the context beneath it.
        matchingPaclets.clear();
        int firstCtxtPos = ctxt.indexOf('`');
        // Example: Foo`Bar` gives baseCtxt Foo`, subPath1 from Bar` and subPath2 from the whole
        // context. A context whose first backquote is its last character, such as Foo`, skips this
        // phase.
        if (firstCtxtPos != -1 && firstCtxtPos < ctxt.length()-1) {

            String baseCtxt = ctxt.substring(0, firstCtxtPos+1);
            String subPath1 = Utils.contextToPath(ctxt.substring(firstCtxtPos+1));
            String subPath2 = Utils.contextToPath(ctxt);
            if (paclet != null) {
                matchingPaclets.add(paclet);
            }
            else {
                getPacletCollection().findMatching(matchingPaclets,
                            null, null, baseCtxt, kernelVersion, systemID, null,
                            null, null, null, null, null,
                            PacletMultiCollection.SKIP_DOCS);
            }
            removeDisabledPaclets(matchingPaclets);
            if (matchingPaclets.size() > 0) {
                Utils.sortPacletsByVersion(matchingPaclets);
                IPaclet p = (IPaclet) matchingPaclets.get(0);
                String pacletLocation = p.getLocation();
                String pacletRoot = p.getRoot();
                File fullPathToPacletRoot = new File(pacletLocation, pacletRoot);
                List pairs = p.getContextPath(baseCtxt);
                Iterator pairIterator = pairs.iterator();
                while (pairIterator.hasNext()) {
                    List appRootAndCtxtPath = (List) pairIterator.next();
                    String appRoot = (String) appRootAndCtxtPath.get(0);
                    String ctxtPath = (String) appRootAndCtxtPath.get(1);
                    // Only extensions without an explicit context path are searched in this phase.
                    if (ctxtPath == null) {

                        String fullPath = checkExistence(fullPathToPacletRoot, appRoot, subPath1);
                        if (fullPath != null) {
                            return fullPath;
                        }
                        fullPath = checkExistence(fullPathToPacletRoot, appRoot, subPath2);
                        if (fullPath != null) {
                            return fullPath;
                        }

                        // For the Kernel root, also look directly in the paclet root.
                        if (appRoot.equals("Kernel")) {
                            fullPath = checkExistence(fullPathToPacletRoot, ".", subPath1);
                            if (fullPath != null) {
                                return fullPath;
                            }

                            fullPath = checkExistence(fullPathToPacletRoot, ".", subPath2);
                            if (fullPath != null) {
                                return fullPath;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Joins the parts with '/', which File accepts on every platform. Returns the absolute path
     * only for an existing entry that is not a directory.
     */
    private static String checkExistence(File basePath, String nextPart, String lastPart) {
        File f = new File(basePath, nextPart + '/' + lastPart);
        return f.exists() && !f.isDirectory() ? f.getAbsolutePath() : null;
    }

    /**
     * Resolves a relative path whose first segment names a paclet, such as MyPaclet/Data/x.txt, to
     * <location>/<root>/Data/x.txt in the first enabled paclet of that name after sorting.
     * Absolute paths, including a leading slash or backslash or a drive letter like C:, return
     * null, as do single-segment paths. The result may be a directory.
     */
    public String findFile(String path) {
        File f = new File(path);
        if (f.isAbsolute() ||
            path.startsWith("/") || path.startsWith("\\") || (
                path.length() > 1 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':')) {
            // Absolute path
            return null;
        }
        // Splits on both slash and backslash so that either separator works.
        String [] parts = path.split("[/\\\\]");
        if (parts.length < 2) {
            return null;
        }
        String topLevelDir = parts[0];
        ArrayList matchingPaclets = new ArrayList();
        getPacletCollection().findMatching(matchingPaclets,
                                 topLevelDir, null, null, kernelVersion, systemID, null,
                                 null, null, null, null, null,
                                 PacletMultiCollection.SKIP_DOCS);
        removeDisabledPaclets(matchingPaclets);
        if (matchingPaclets.size() > 0) {
            Utils.sortPacletsByVersion(matchingPaclets);
            IPaclet p = (IPaclet) matchingPaclets.get(0);
            File possibleFile = new File(p.getLocation(), p.getRoot());
            possibleFile = new File(possibleFile, path.substring(topLevelDir.length()+1));
            if (possibleFile.exists()) {
                return possibleFile.getAbsolutePath();
            }
        }
        return null;
    }

    /**
     * Search order: the paclet name in the manager's language, then in English, then each
     * documentation extension's linkbase in the manager's language and then in English. The first
     * existing page gives paclet:<name> or paclet:<linkbase>; null means none exists.
     */
    public String getMainLink(IPaclet p) {
        String name = p.getName();
        if (pickExistingDocResource(p.getDocResource(name, null, "", language, false)) != null) {
            return "paclet:" + name;
        }
        else {
            if (!"English".equals(language) &&
                    pickExistingDocResource(p.getDocResource(name, null, "", "English", false)) != null) {
                return "paclet:" + name;
            }
            else {
                Extension[] exts = p.getPacletInfo().getExtensions();
                for (int i=0; i<exts.length; i++) {
                    if (exts[i] instanceof DocumentationExtension) {
                        DocumentationExtension d = (DocumentationExtension) exts[i];
                        if (d.getLinkBase() != null && pickExistingDocResource(p.getDocResource(d.getLinkBase(), null, "", language, false)) != null) {
                            return "paclet:" + d.getLinkBase();
                        }
                        else if (!"English".equals(language) && d.getLinkBase() != null &&
                                 pickExistingDocResource(p.getDocResource(d.getLinkBase(), null, "", "English", false)) != null) {
                            return "paclet:" + d.getLinkBase();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Concatenates the contexts of every Kernel extension that applies to this kernel version,
     * system and language, in extension order. Duplicates are kept.
     */
    public String[] getContexts(IPaclet p) {
        ArrayList contexts = new ArrayList();
        List kernExts = p.getExtension("Kernel", kernelVersion, systemID, language);
        Iterator iter = kernExts.iterator();
        while (iter.hasNext()) {
            KernelExtension kernelExt = (KernelExtension) iter.next();
            String[] ctxts = kernelExt.getContexts();
            for (int i=0; i<ctxts.length; i++) {
                contexts.add(ctxts[i]);
            }
        }
        return (String[]) contexts.toArray(new String[contexts.size()]);
    }

    /**
     * Returns null for a null paclet. Otherwise the resource is resolved with this manager's
     * version, system and language.
     */
    public String getResource(IPaclet p, String resourceName) {
        return p == null ? null : p.getResource(resourceName, kernelVersion, systemID, language);
    }

    /**
     * Retrieves the full paths of resources of type "Resources" or "Root"
     * for extensions of the given type, paired with the Paclet name.
     *
     */

    public String[][] getExtensionResources(IPaclet paclet,
                                            String extensionType,
                                            String resType,
                                            String extKernelVersion,
                                            String extSystemID,
                                            String extLanguage)
    {
        // A null version, system or language defaults to this manager's value, so callers can
        // override each one separately.
        if (extKernelVersion == null) {
            extKernelVersion = kernelVersion;
        }
        if (extSystemID == null) {
            extSystemID = systemID;
        }
        if (extLanguage == null) {
            extLanguage = language;
        }
        // The two index lookups search Documentation extensions. For each extension they return
        // the <language>/Index or <language>/SpellIndex directory under its root, when that
        // directory exists.
        boolean isDocIndexLookup = extensionType.equals("DocumentationIndex");
        boolean isDocSpellIndexLookup = extensionType.equals("DocumentationSpellIndex");
        String fixedExtensionType = isDocIndexLookup || isDocSpellIndexLookup ? "Documentation" : extensionType;
        Collection paclets;
        if (paclet == null) {
            List matchingPaclets = new ArrayList();
            getPacletCollection().findMatching(matchingPaclets,
                                    null, null, null,
                                    extKernelVersion, extSystemID,
                                    fixedExtensionType, extLanguage, null, null, null, null,
                                    PacletMultiCollection.SKIP_DOCS);
            removeDisabledPaclets(matchingPaclets);
            paclets = Utils.keepOnlyLatestVersion(matchingPaclets);
        }
        else {
            paclets = new ArrayList(1);
            paclets.add(paclet);
        }
        // Rows are normally [absolute path, paclet name]; FrontEnd Root rows add the prepend flag
        // as a third element. A combination that matches no branch, such as an unknown resType,
        // adds no row.
        List resourcePaths = new ArrayList(paclets.size() + 5); // size varies
        int innerDimensionLength = 2;
        Iterator iter = paclets.iterator();
        while (iter.hasNext()) {
            IPaclet p = (IPaclet) iter.next();
            File pacletRootPath = new File(p.getLocation(), p.getRoot());
            List exts =
                p.getExtension(fixedExtensionType, extKernelVersion, extSystemID, extLanguage);
            Iterator extIterator = exts.iterator();
            while (extIterator.hasNext()) {
                Extension ext = (Extension) extIterator.next();
                File extRootPath = new File(pacletRootPath, ext.getRoot());
                if (isDocIndexLookup) {
                     File indexDir = new File(extRootPath, extLanguage + "/Index");
                     if (indexDir.exists()) {
                        resourcePaths.add(new String[] { indexDir.getAbsolutePath(), p.getName() });
                     }
                }
                else if (isDocSpellIndexLookup) {
                     File spellIndexDir = new File(extRootPath, extLanguage + "/SpellIndex");
                     if (spellIndexDir.exists()) {
                        resourcePaths.add(new String[] { spellIndexDir.getAbsolutePath(), p.getName() });
                     }
                }
                else if ("Resources".equals(resType)) {
                    String[] resources = ext.getResourceNames();
                    for (int i=0; i<resources.length; i++) {
                        resourcePaths.add(new String[] { new File(extRootPath, resources[i]).getAbsolutePath(), p.getName() });
                    }
                }
                else if ("FrontEnd".equals(fixedExtensionType) && "Root".equals(resType)) {
                    innerDimensionLength = 3;
                    resourcePaths.add(new String[] { extRootPath.getAbsolutePath(), p.getName(),
                                                     Boolean.toString(((FrontEndExtension) ext).isPrepend()) } );
                }
                else if ("Root".equals(resType)) {
                    resourcePaths.add(new String[] { extRootPath.getAbsolutePath(), p.getName() });
                }
            }
        }
        // The template passed to toArray has exactly the list's size, so its rows are replaced by
        // the list's own rows. innerDimensionLength therefore shapes only an empty result.
        return (String[][]) resourcePaths.toArray(new String[resourcePaths.size()][innerDimensionLength]);
    }

    /**
     * Looks up the TextResource Paclets matching the given name.
     * Currently always returns null.
     *
     * @param pacletName String
     * @return null
     */

    public String[] getTextResources(String pacletName, String requestedLanguage) {
        if (requestedLanguage == null) {
            requestedLanguage = language;
        }
        List matchingPaclets = new ArrayList();
        getPacletCollection().findMatching (
            matchingPaclets,
            pacletName, null, null,
            kernelVersion, systemID,
            "TextResource", requestedLanguage, null, null, null, null,
            PacletMultiCollection.SKIP_DOCS);
        removeDisabledPaclets(matchingPaclets);
        Utils.sortPacletsByVersion(matchingPaclets);

        String[] result = null; // null means no such resource
        return result;
    }

    /**
     * Runs resolveDocResource on a new thread and answers through the kernel link, so the caller
     * returns at once. On success it calls docLinkCallback with nine arguments. A
     * DownloadNeedsProgressPageException leads to doProgressPage with seven arguments, including
     * the installer that is still running. Any other exception goes to errorDialog.
     */
    public void resolveDocResourceAsync(
        final String linkBase,
        final String resourceName, // "ref/Foo" etc
        final String context,
        final String language,
        final String url,
        final String fragPart,
        final boolean ignoreCase,
        final boolean localFilesOnly,
        final boolean layoutFilesOnly,
        final boolean fallThroughToSearch,
        // callback information
        final Expr feData,
        final Expr completionFunc,
        final Expr pmData)
    {
        // Resolve on a separate thread and report the result back over the kernel link.
        Thread docResourceResolverThread = new Thread(new Runnable() {
            public void run() {
            	logger.info("Resolving doc resource: " + url);
                String pathOrURL = null;
                Exception exc = null;
            	try {
                    pathOrURL = resolveDocResource(pacletSiteManager, linkBase, resourceName,
                                                   context, language, ignoreCase,
                                                   localFilesOnly, layoutFilesOnly);
            	}
            	catch (Exception e) {
                    exc = e;
            	}
            	logger.info("Was resolved to: " + pathOrURL);

                KernelLink ml = StdLink.getLink();
                // Requesting a transaction and then synchronizing on the link gives this thread
                // the link for one complete call. The number of puts must match the argument count
                // given to putFunction.
                StdLink.requestTransaction();
                synchronized (ml) {
                    try {
                        if (exc == null) {
                            ml.putFunction(PACLETMANAGER_PACKAGE_CONTEXT + "docLinkCallback", 9);
							ml.put(pathOrURL);
							ml.put(fragPart);
							ml.put(url);
							ml.put(linkBase);
							ml.put(resourceName);
							ml.put(fallThroughToSearch);
							ml.put(feData);
							ml.put(completionFunc);
							ml.put(pmData);

                        }
                        else {
                            if (exc instanceof DownloadNeedsProgressPageException) {
                                ml.putFunction(PACLETMANAGER_PACKAGE_CONTEXT + "doProgressPage", 7);
                                ml.put(((DownloadNeedsProgressPageException) exc).installer);
                                ml.put(url);
                                ml.put(language);
                                ml.put(fragPart);
                                ml.put(feData);
                                ml.put(pmData);
                                ml.put(completionFunc);
                            }
                            else {
                                ml.putFunction(PACLETMANAGER_PACKAGE_CONTEXT + "errorDialog", 1);
                                ml.put(exc);
                            }
                        }
                        // The answer returned by the called function is read and discarded, which
                        // completes the transaction.
                        ml.discardAnswer();
                    }
                    catch (MathLinkException e) {
             			// ignore
                    }
                }
            }
        });
        docResourceResolverThread.start();
    }

    /**
     * Resolves a doc resource to an absolute file path or URL string, using
     * the default PacletSiteManager.
     *
     * @param linkBase String the linkbase, if specified, or null if not
     * @param resourceName String the resource to look up
     * @param context String the context to look up
     * @param language String the language to find the resource in
     * @return String the file path or URL, or null if none was found
     * @throws PacletException
     */

    public String resolveDocResource(String linkBase,
                                         String resourceName,
                                         String context,
                                         String language,
                                         boolean ignoreCase,
                                         boolean localFilesOnly,
                                         boolean layoutFilesOnly)
        throws PacletSiteException, PacletException, DownloadNeedsProgressPageException, IOException
    {
        return resolveDocResource(pacletSiteManager, linkBase, resourceName,
                                  context, language, ignoreCase,
                                  localFilesOnly, layoutFilesOnly);
    }

    /**
     * Candidates come from findPacletsForDocResource in sorted order. If a local paclet matched
     * and no remote candidate installs on doc request, the first local paclet is tried directly.
     * Otherwise each candidate is tried in turn: local ones by existing files, remote ones by
     * download or a URL check. If nothing is found, a context lookup retries with the context as
     * linkbase, and a non-English lookup retries in English.
     */
    public String resolveDocResource(PacletSiteManager pacletSiteManager,
                                         String linkBase,
                                         String resourceName,
                                         String context,
                                         String language,
                                         boolean ignoreCase,
                                         boolean localFilesOnly,
                                         boolean layoutFilesOnly)
        throws PacletSiteException, PacletException, DownloadNeedsProgressPageException, IOException
    {
        // Callers give either a linkbase or a context, never both.
        assert linkBase == null || context == null;
        if ("".equals(linkBase)) {
            // an empty linkbase: the resource name itself is used as the linkbase
            return resolveDocResource(pacletSiteManager, resourceName, "", context, language,
                                      ignoreCase, localFilesOnly, layoutFilesOnly);
        }
        if (context != null) {
            // A context lookup prefixes the resource, so Foo becomes ref/Foo before expansion to
            // the long form.
            resourceName = "ref/" + resourceName;
        }
        String expandedResourceName =
            Utils.convertResourceNameToLongForm(resourceName);
        List matchingPaclets =
            findPacletsForDocResource(pacletSiteManager, linkBase, context, expandedResourceName,
                                      language, ignoreCase, localFilesOnly, layoutFilesOnly);

        IPaclet bestLocalPaclet = null;

        // scan entire paclet list for remote paclets that install from doc request, and find the first local paclet
        boolean atLeastOneRemotePacletIsIDR = false;
        // Only the first local paclet in sorted order is remembered. The flag records whether any
        // remote candidate would install itself on a doc request.
        Iterator iter = matchingPaclets.listIterator();
        while (iter.hasNext()) {
            IPaclet p = (IPaclet) iter.next();
            if (p.isRemote()) {
                if (p.getPacletInfo().isInstallFromDocRequest()) {
                    atLeastOneRemotePacletIsIDR = true;
                }
            }
            else {
                if (bestLocalPaclet == null) {
                    bestLocalPaclet = p;
                }
            }
        }

        // if there is at least one local paclet AND none of the other paclets require installing from net, try to return a local file.
        if (bestLocalPaclet != null && !atLeastOneRemotePacletIsIDR) {
            // This fast path is skipped whenever a remote candidate installs on request, so that
            // paclet can be fetched even though a local paclet matched.
            String localFile = pickExistingDocResource(bestLocalPaclet.getDocResource(linkBase,
                                                                                      context,
                                                                                      expandedResourceName,
                                                                                      language,
                                                                                      ignoreCase));
            if (localFile != null) {
                return localFile;
            }
        }
        for (int i=0; i<matchingPaclets.size(); i++) {
            IPaclet p = (IPaclet) matchingPaclets.get(i);
            if (!p.isRemote()) {
                List possibleFiles = p.getDocResource (linkBase,
                                                       context,
                                                       expandedResourceName,
                                                       language,
                                                       ignoreCase);
                String localFile = pickExistingDocResource(possibleFiles);
                if (localFile != null) {
                    return localFile;
                }
                // if we got here, none of the files were found;
                // for SystemDocs paclets, also try under a Documentation/<language> directory.
                String name = p.getName();
                String[] parts = name.split("_");
                // Example: a paclet named SystemDocs_L_Pkg_A_B splits into five parts, giving
                // language L and package Pkg. Unless the package is one of the three excluded page
                // groups, each candidate path has the first occurrence of the package name
                // extended with Documentation and the language.
                if (parts.length > 4 && parts[0].equals("SystemDocs")) {
                    String lang = parts[1];
                    String packageName = parts[2];
                    if (!packageName.equals("ReferencePages") &&
                        !packageName.equals("Guides") &&
                        !packageName.equals("Tutorials")) {
                        ListIterator liter = possibleFiles.listIterator();
                        while (liter.hasNext()) {
                            File oldFile = (File) liter.next();
                            liter.set(new File(oldFile.getAbsolutePath().replaceFirst (
                                        packageName,
                                        packageName + File.separator + File.separator + "Documentation" + File.separator + File.separator + lang)));
                        }
                        String hackLocalFile = pickExistingDocResource(possibleFiles);
                        if (hackLocalFile != null) {
                            return hackLocalFile;
                        }
                    }
                }
            }
            else {
                if (p.getPacletInfo().isInstallFromDocRequest()) {
                    // force is true only when no local paclet matched.
                    PacletInstaller installer = createPacletInstaller(p, (bestLocalPaclet == null));
                    installer.start();
                    boolean finished = false;
                    while (!finished) {
                        // Wait briefly, then measure progress over a second wait; if the
                        // download looks slow, hand it off to a progress page.
                        try {
                            installer.waitFor(750);
                        }
                        catch (InterruptedException e) {}
                        Exception exc = installer.getException();
                        if (exc != null) {
                            logger.warning("Exception downloading paclet named " + p.getName() + ": " + exc);
                            // After a download error, the loop moves on to the next candidate;
                            // only an error on the last candidate is thrown.
                            if (i < matchingPaclets.size()-1) {
                                finished = true;
                                continue;
                            }
                            else {
        						throw new PacletSiteException("A problem occurred while attempting to download paclet named " +
                                                                  p.getName() + " from site " + p.getLocation() + ".", exc);
                            }
                        }
                        if (installer.isFinished()) {
                            finished = true;
                            // After a successful install, the lookup is repeated with
                            // localFilesOnly set to true. That setting stops
                            // findPacletsForDocResource from consulting any site manager, which is
                            // why null can be passed for it.
                            if (installer.getPaclet() != null) {
                                // installed; look it up again among local files only
                                return resolveDocResource(null, linkBase, resourceName, context, language, ignoreCase,
                                                          true, layoutFilesOnly);
                            }
                    		logger.warning("Exception installing paclet named " + p.getName() + ": " + exc);
        					if (exc instanceof PacletException) {
                                throw (PacletException) exc;
                            }
        					if (exc instanceof IOException) {
                                throw (IOException) exc;
                            }
        					throw new PacletException("Exception installing paclet named " + p.getName() + ".", exc);
                        }
                        // Progress is sampled across a further 750 ms wait, with negative values
                        // clamped to 0. The test 750/delta > 2500 holds when progress rises by
                        // less than 0.3 in that time. Going from 0.10 to 0.20 gives 7500, so if
                        // progress is still at most 0.89, the installer is handed to a progress
                        // page. A rise of 0.40 gives 1875, and waiting continues. A stalled
                        // download uses the 0.01 floor and gives 75000.
                        double oldProgress = Math.max(installer.getProgress(), 0.0);
                        try {
                            installer.waitFor(750);
                        } catch (InterruptedException e) {}
                        double newProgress = Math.max(installer.getProgress(), 0.0);
                        if ((newProgress <= 0.89) && ((750.0/Math.max(newProgress - oldProgress, 0.01)) > 2500.0)) {
                            throw new DownloadNeedsProgressPageException(installer);
                        }
                    }
                }
                else {
                    // Remote paclets that do not install on request are used only as URLs, through
                    // the server check in pickExistingDocResource.
                    List result = p.getDocResource(linkBase, context, expandedResourceName, language, ignoreCase);
                    if (result.size() > 0) {
                        String url = pickExistingDocResource(result);
                        if (url != null) {
                            return url;
                        }
                    }
                }
            }
        }
        // if still not found, retry with the context as the linkbase, then in English
        if (context != null) {
           // Example: context Foo` becomes linkbase Foo and the context is cleared, so the retry
           // goes through the linkbase branch. Any non-English retry then happens inside that
           // call.
           return resolveDocResource(pacletSiteManager, context.substring(0, context.length()-1), resourceName,
                                        null, language, ignoreCase, localFilesOnly, layoutFilesOnly);
        }
        else if (!language.equals("English")) {
           return resolveDocResource(pacletSiteManager, linkBase, resourceName, context,
                                        "English", ignoreCase, localFilesOnly, layoutFilesOnly);
        }
        return null;
    }

    /**
     * Returns all Paclets, local and (if allowed) remote, that provide
     * documentation for the given linkbase and resourceName/context,
     * sorted by version.  Uses the default PacletSiteManager object.
     *
     * @param linkBase String
     * @param context String
     * @param resourceName String
     * @param language String
     * @param ignoreCase boolean
     * @param localFilesOnly boolean
     * @param layoutFilesOnly boolean
     * @return List of matching Paclets
     */
    public List findPacletsForDocResource(String linkBase,
                                          String context,
                                          String resourceName,
                                          String language,
                                          boolean ignoreCase,
                                          boolean localFilesOnly,
                                          boolean layoutFilesOnly) {
        return findPacletsForDocResource(pacletSiteManager, linkBase, context, resourceName, language,
                                         ignoreCase, localFilesOnly, layoutFilesOnly);
    }

    /**
     * Returns all Paclets that provide documentation for the given linkbase
     * and resourceName/context, searching the sites of the given
     * PacletSiteManager when a server lookup is appropriate.
     *
     * @return List of matching Paclets
     */

    private List findPacletsForDocResource
        (PacletSiteManager pacletSiteManager, String linkBase, String context, String resourceName,
         String language, boolean ignoreCase, boolean localFilesOnly, boolean layoutFilesOnly) {
        List matchingPaclets = new ArrayList(5);
        // layoutFilesOnly applies only to this local search; site collections are searched without
        // it.
        getPacletCollection().findForDocResource(matchingPaclets,
                                                 linkBase,
                                                 context,
                                                 resourceName,
                                                 language,
                                                 ignoreCase,
                                                 kernelVersion,
                                                 systemID,
                                                 layoutFilesOnly);

        // Sites are consulted only when local files are not required and a linkbase is given. Even
        // then, they are consulted only if doc auto-update is on, or if nothing matched locally
        // and the resource name matches the fragment pattern below.
        boolean lookOnServer = !localFilesOnly && linkBase != null &&
            (isDocAutoUpdate() ||
                (matchingPaclets.size() == 0 &&
                    // symbol fragment pages may be fetched from the server even without auto-update
                    resourceName.matches("ReferencePages/Symbols/.+_Fragment_.+")));

        if (lookOnServer) {
            List pacletSites;
            // With local matches, the site list is taken without waiting. Otherwise it is taken
            // once the saved sites are restored, and again after all pending site updates when
            // the first site has no paclets yet.
            if (matchingPaclets.size() > 0) {
                pacletSites = pacletSiteManager.getPacletSites(PacletSiteManager.WAIT_NONE);
            }
            else {
                pacletSites = pacletSiteManager.getPacletSites(PacletSiteManager.WAIT_DESERIALIZE);
                // if the first site has no paclets, wait for the site updates to finish
                if (pacletSites.size() > 0) {
                    PacletSite mainSite = (PacletSite) pacletSites.get(0);
                    if (mainSite.getPacletCollection().isEmpty()) {
                        pacletSites = pacletSiteManager.getPacletSites(PacletSiteManager.WAIT_DOWNLOAD);
                    }
                }
            }
            Iterator iter = pacletSites.iterator();
            while (iter.hasNext()) {
                PacletSite pacletSite = (PacletSite) iter.next();
                // Internet sites are skipped while internet use is off. Site results are appended
                // after the local ones, and the whole list is then sorted.
                if (isAllowInternet() || !pacletSite.isInternet()) {
                    pacletSite.getPacletCollection().findForDocResource(matchingPaclets,
                                linkBase, context, resourceName, language, ignoreCase,
                                kernelVersion, systemID);
                }
            }
        }
        Utils.sortPacletsByVersion(matchingPaclets);
        return matchingPaclets;
    }

    /**
     * Resolves a message to a URI.
     *
     * @param context
     * @param symbol
     * @param msgTag
     * @param language
     * @return the URI, or null if none was found
     */
    public String createMessageURI(String context,
                                   String symbol,
                                   String msgTag,
                                   String language)
    {
        // A null or System` context is looked up under the fixed default linkbase with no context.
        // The usage tag looks for the symbol's ref page, and obspkg or newpkg in the Compatibility
        // context look for the upgrade guide and tutorial. Any other tag tries the message page,
        // then the General message page, then the symbol's usage page. Another language falls back
        // to English when nothing is found.
        String linkBase;
        if (context == null || context.equals("System`")) {
            linkBase = "WolframMathematica";
            context = null;
        }
        else {
            linkBase = null;
        }
        String result;
        if (msgTag.equals("usage")) {
            result = pickExistingURI(linkBase, context, "ref/" + symbol, language);
            if (result == null && context != null) {
                // Example: context Foo`Bar` and symbol baz give ref/Foo/Bar/baz.
                result = pickExistingURI(linkBase, context, "ref/" + context.replace('`', '/') + symbol, language);
            }
        }
        else if ((context != null && context.equals("Compatibility`") || (linkBase != null && linkBase.equals("Compatibility"))) &&
                 (msgTag.equals("obspkg") || msgTag.equals("newpkg"))) {
            // special support for these messages
            result = pickExistingURI("Compatibility", null, "Guides/" + symbol + "/" + symbol + "UpgradingInformation", language);
            if (result == null) {
                result = pickExistingURI("Compatibility", null, "Tutorials/" + symbol, language);
            }
        }
        else {
            result = pickExistingURI(linkBase, context, "ref/message/" + symbol + "/" + msgTag, language);
            if (result != null) {
                return result;
            }

            // try the message page under the context path
            if (context != null) {
                // Example: context Foo`, symbol f and tag argx give ref/message/Foo/f/argx.
                result = pickExistingURI(linkBase, context, "ref/message/" + context.replace('`', '/') + symbol + "/" + msgTag, language);
                if (result != null) {
                    return result;
                }
            }

            // try the General message page, first with the given linkbase, then in WolframMathematica
            result = pickExistingURI(linkBase, context, "ref/message/General/" + msgTag, language);
            if (result != null) {
                return result;
            }

            result = pickExistingURI("WolframMathematica", null, "ref/message/General/" + msgTag, language);
            if (result != null) {
                return result;
            }

            // fall back to the usage page of the symbol
            if (!symbol.equals("General")) {
                result = createMessageURI(context, symbol, "usage", language);
                if (result != null) {
                    return result;
                }
            }
        }
        if (result != null) {
            return result;
        }
        if (!"English".equals(language)) {
            return createMessageURI(context, symbol, msgTag, "English");
        }
        return null;
    }

    /**
     * Unlike resolveDocResource, this returns a paclet: URI rather than a file, and it checks
     * every local candidate before any remote one. Without a linkbase, the URI uses the first
     * documentation extension linkbase under which the page exists, or else the paclet name. The
     * default linkbase gives paclet:<resource> with no linkbase segment.
     */
    private String pickExistingURI(String linkBase, String context, String resourceName, String language) {
        String expandedResourceName = Utils.convertResourceNameToLongForm(resourceName);
        List matchingPaclets = findPacletsForDocResource(pacletSiteManager, linkBase, context, expandedResourceName, language, false, false, false);
        Iterator iter = matchingPaclets.iterator();
        while (iter.hasNext()) {
            IPaclet p = (IPaclet) iter.next();
            if (!p.isRemote()) {
                List possibleFiles = p.getDocResource(linkBase, context, expandedResourceName, language, false);
                if (pickExistingDocResource(possibleFiles) != null) {
                    if (linkBase == null) {
                        // Pick the first linkbase of this paclet under which the page exists.
                        // If several match, the one used depends on the extension order.
                        Extension[] exts = p.getPacletInfo().getExtensions();
                        for (int i=0; i<exts.length; i++) {
                            if (exts[i] instanceof DocumentationExtension) {
                                DocumentationExtension d = (DocumentationExtension) exts[i];
                                if (d.getLinkBase() != null &&
                                    pickExistingDocResource(p.getDocResource(d.getLinkBase(), null, expandedResourceName, language, false)) != null) {
                                    return "paclet:" + d.getLinkBase() + '/' + resourceName;
                                }
                            }
                        }
                        if (pickExistingDocResource(p.getDocResource(p.getName(), null, expandedResourceName, language, false)) != null) {
                            return "paclet:" + p.getName() + '/' + resourceName;
                        }
                        // A local page reachable under neither an extension linkbase nor the
                        // paclet name gives no URI, so the next paclet is tried.
                        continue;
                    }
                    else {
                        if (linkBase.equals("WolframMathematica")) {
                            return "paclet:" + resourceName;
                        }
                        return "paclet:" + linkBase + '/' + resourceName;
                    }
                }
                // if we got here, none of the files were found;
                // for SystemDocs paclets, also try under a Documentation/<language> directory.
                String name = p.getName();
                String[] parts = name.split("_");
                // Applies the same SystemDocs path rewrite as resolveDocResource, but Notes is
                // also excluded. A hit gives a URI with the package name as linkbase.
                if (parts.length > 4 && parts[0].equals("SystemDocs")) {
                    String packageName = parts[2];
                    if (!packageName.equals("ReferencePages") &&
                        !packageName.equals("Guides") &&
                        !packageName.equals("Tutorials") &&
                        !packageName.equals("Notes")
                    ) {
                        ListIterator liter = possibleFiles.listIterator();
                        while (liter.hasNext()) {
                            File oldFile = (File) liter.next();
                            liter.set(
                                    new File(oldFile.getAbsolutePath().replaceFirst(
                                    packageName,
                                    packageName + File.separator + File.separator + "Documentation" + File.separator + File.separator + language)
                                    )
                                );
                        }
                        String hackLocalFile = pickExistingDocResource(possibleFiles);

                        if (hackLocalFile != null) {
                            return "paclet:" + packageName + '/' + resourceName;
                        }
                    }
                }
            }
        }
        // findPacletsForDocResource adds site paclets only when linkBase is non-null. A remote
        // paclet is accepted if it installs on doc request and lists a candidate file; the server
        // is not checked.
        if (isAllowInternet() && isDocAutoUpdate()) {
            iter = matchingPaclets.iterator();
            while (iter.hasNext()) {
                IPaclet p = (IPaclet) iter.next();
                if (p.isRemote()) {
                    if (p.getPacletInfo().isInstallFromDocRequest()) {
                        List possibleFiles = p.getDocResource(linkBase, context, expandedResourceName, language, false);
                        if (possibleFiles.size() > 0) {
                            return "paclet:" + (linkBase.equals("WolframMathematica") ? "" : linkBase + '/') + resourceName;
                        }
                    }
                }
            }
        }
        return null;
    }

    private void lookupSymbolAsync(String name, String context, String language, Expr buttonNotebook) {
    }

    /**
     * Layout: the mode string first, then host and port for HTTP, HTTPS, FTP and SOCKS, in that
     * order. Unset hosts are null and unset ports are 0.
     */
    public String[] getProxyInfo() {
        String[] result = new String[9];
        result[0] = (useProxy == 0 ? "False" :
                        (useProxy == 1 ? "Automatic" :
                            "True"));
        result[1] = httpProxyHost;
        result[2] = String.valueOf(httpProxyPort);
        result[3] = httpsProxyHost;
        result[4] = String.valueOf(httpsProxyPort);
        result[5] = ftpProxyHost;
        result[6] = String.valueOf(ftpProxyPort);
        result[7] = socksProxyHost;
        result[8] = String.valueOf(socksProxyPort);
        return result;
    }

    /**
     * Two modes. With useProxy null, it sets the host and port of one protocol, matched without
     * regard to case, and unknown protocol names change nothing. It also switches the mode to 2
     * when both host and port are given. With False, Automatic or True, it sets only the mode and
     * ignores the other arguments. Either way, the handler is updated and the file is written.
     */
    public void setProxy(String useProxy,
                         String protocol,
                         String host,
                         int port) {
        if (useProxy == null) {
            if (host != null && port != 0) {
                // If no specific value of ProxySetting, and host and port are both non-null, then
                // assume proxy in use.
                this.useProxy = 2;
            }
            if (protocol.equalsIgnoreCase("HTTP")) {
                this.httpProxyHost = host;
                this.httpProxyPort = port;
            }
            else if (protocol.equalsIgnoreCase("HTTPS")) {
                this.httpsProxyHost = host;
                this.httpsProxyPort = port;
            }
            else if (protocol.equalsIgnoreCase("FTP")) {
                this.ftpProxyHost = host;
                this.ftpProxyPort = port;
            }
            else if (protocol.equalsIgnoreCase("Socks")) {
                this.socksProxyHost = host;
                this.socksProxyPort = port;
            }
        } else {
            if (useProxy.equals("False")) {
                this.useProxy = 0;
            }
            else if (useProxy.equals("Automatic")) {
                this.useProxy = 1;
            }
            else if (useProxy.equals("True")){
                this.useProxy = 2;
            }
        }
        // change new global proxy info
        httpHandler.setProxyInfo(this.useProxy,
                httpProxyHost, httpProxyPort,
                httpsProxyHost, httpsProxyPort,
                ftpProxyHost, ftpProxyPort,
                socksProxyHost, socksProxyPort);
        serializeManagerData();
    }

    public void setProxyCredentials(String username, String password) {
        httpHandler.setProxyCredentials(username, password);
    }

    public String[] getProxyHostAndPort(String url) {
        return httpHandler.getProxyHostAndPort(url);
    }

    /**
     * The collection is built outside pacletsLock; only publication is locked, and notifyAll wakes
     * every thread waiting in getPacletCollection. Called from the constructor's background task
     * and, with true, from installPaclet.
     */
    public void restorePaclets(boolean forceRebuild) {
        PacletMultiCollection pc = new PacletMultiCollection(
												pacletsPersistentFile,
												userPacletsDir,
												userSystemDocsDir,
												layoutDocsDir,
												systemPacletsDirs,
												applicationDirs,
												(File[]) extraPacletsDirs.toArray(new File[extraPacletsDirs.size()]),
												language,
												kernelVersion,
												forceRebuild,
												readDocPacletInfoBinFile);
		synchronized (pacletsLock) {
			paclets = pc;
            pacletsLock.notifyAll();
        }
        if (forceRebuild) {
            // Rebuild the load state data from the Kernel paclets' defaults, keeping
            // previously stored states that differ from them. Extra (transient) paclets keep
            // their states in transientLoadStateData.
            HashMap newLoadStateData = new HashMap();
            // Example: a Kernel paclet with default 3 and stored state 2 keeps 2. One with no
            // stored state gets its default 3 stored explicitly. Keys of paclets no longer found
            // are dropped, because the map is built afresh. The search uses collection selector 3.
            List kernelPaclets = new ArrayList(100);
            pc.findMatching(kernelPaclets,
				null, null, null,
				kernelVersion, systemID,
				"Kernel", language, null, null, null, null,
				3);

            Iterator iter = kernelPaclets.iterator();
            synchronized (loadStateDataLock) {
                while (iter.hasNext()) {
                    IPaclet p = (IPaclet) iter.next();
                    int newLoadState = p.getPacletInfo().getLoadingState();
                    String key = Utils.constructPacletKey(p);
                    Integer prevLoadState = (Integer) loadStateData.get(key);
                    if (prevLoadState != null && prevLoadState.intValue() != newLoadState) {
                        newLoadState = prevLoadState.intValue();
                    }
                    newLoadStateData.put(key, (newLoadState == 2 ? LOADINGSTATE_AUTOMATIC_INTEGER :
                                               (newLoadState == 1 ? LOADINGSTATE_STARTUP_INTEGER :
                                               LOADINGSTATE_MANUAL_INTEGER)));
                }
                // The finished map replaces the old one while the lock is held, so readers never
                // see a partly filled map.
                loadStateData = newLoadStateData;
            }

            // Cleanup leftover data in the disabled list if the corpus has changed
			repairDisabledList();

            serializeManagerData();
        }
		// When the collection rebuilt itself, it is handed to the serialize action through invoke
		// rather than waiting for a scheduled save.
		if (pc.wasRebuilt()) {
            pacletSerializeScheduler.invoke();
        }
    }

    /**
     * Called by PacletSerializeAction. Blocks until a collection exists.
     */
    public void serializePaclets() {
	    getPacletCollection().
		    serialize(pacletsPersistentFile, persistentDataDir, userPacletsDir);
    }

    public String[] getRestoreErrors() {
        return
            (String[]) getPacletCollection().getRestoreErrors().toArray(new String[0]);
    }


    private boolean restoreManagerData() {
		return restoreManagerData(false);
    }

	/**
	 * Returns true when the paclet collection should be rebuilt: no file for this version, an
	 * unreadable file, a different release ID, or no file at all. If the current file is missing,
	 * the highest older managerData file is read so settings carry over, and the forced rebuild
	 * writes them back under the current name. readOnly, used by the stub constructor, skips both
	 * the release check and the write.
	 */
	private boolean restoreManagerData(boolean readOnly) {

		boolean forceRebuild = false;
		File fileToRead = null;

		try {
			if (managerPersistentFile.exists()) {
				fileToRead = managerPersistentFile;
			}
			else {
				forceRebuild = true;
    	    	String bestVersion = null;
    		    File[] olderFiles = persistentDataDir.listFiles();
        		for (int i=0; i<olderFiles.length; i++) {
                	File thisFile = olderFiles[i];
					String name = thisFile.getName();
        	        try {
            	        if (name.startsWith(MANAGER_PERSISTENT_BASE_FILE_NAME) && name.endsWith(".pmd")) {
                	        // Example: managerData_9.0.pmd gives version 9.0, by skipping the base
                	        // name and underscore at the front and .pmd at the end. Among files
                	        // comparing below kernelVersion, the highest is kept, and names that
                	        // fail to parse are skipped.
                	        String version = name.substring(MANAGER_PERSISTENT_BASE_FILE_NAME.length()+1, name.length()-4); // skip .pmd
                    	    if (Utils.compareVersions(version, kernelVersion) < 0 &&
                        	        (bestVersion == null || Utils.compareVersions(version, bestVersion) > 0)
	                        ) {
   		                         bestVersion = version;
        	            	}
                	    }
             	    }
	                catch (Exception e) {}
    	    	}
        		if (bestVersion != null) {
            		fileToRead = new File(persistentDataDir,
						MANAGER_PERSISTENT_BASE_FILE_NAME + '_' + bestVersion + ".pmd");
                }
		    }
		}
        catch (Exception e) {}

		synchronized(managerSerializationLock) {
			if (fileToRead != null) {
				FileInputStream fis = null;
				ObjectInput oi = null;
				FileChannel channel = null;
				FileLock fileLock = null;
				try {
					fis = new FileInputStream(fileToRead);
					channel = fis.getChannel();
					oi = new ObjectInputStream(new BufferedInputStream(fis));
					// Takes a shared lock over the whole file, while serializeManagerData takes an
					// exclusive lock. Readers can therefore overlap each other but not a writer.
					fileLock = channel.lock(0L, Long.MAX_VALUE, true);

					// 'serializationCode' is the format version of the stored data;
					// newer fields are read only when the version includes them.
					int serializationCode = oi.readInt();

					// Fields are read positionally, so this order must match the write order in
					// serializeManagerData exactly.
					allowInternet = oi.readBoolean();
					if (serializationCode > 1) {
						String storedReleaseID = oi.readUTF();

						// Force a rebuild if the release id has changed.
						// Note that this is skipped when in read-only mode.
						if (!readOnly && !releaseID.equals(storedReleaseID)) {
							forceRebuild = true;
						}
					}
					if (serializationCode > 2) {
						if (oi.readByte() == STRING_TYPE_UTF) {
							lastUpdatedSite = oi.readUTF();
						}
						if (oi.readByte() == OBJECT_TYPE_NOTNULL) {
							lastUpdatedSiteDate = (Date) oi.readObject();
						}
						if (oi.readByte() == STRING_TYPE_UTF) {
							lastUsedSite = oi.readUTF();
						}
						if (oi.readByte() == OBJECT_TYPE_NOTNULL) {
							lastUsedSiteDate = (Date) oi.readObject();
						}
						numPacletsDownloaded = oi.readInt();
					}
					// Files older than code 4 have allowInternet reset to true, whatever value
					// they stored.
					if (serializationCode < 4) {
						allowInternet = true;
					}
					if (serializationCode > 4) {
						useProxy = oi.readByte();
						allowDocAutoUpdate = oi.readBoolean();
						if (oi.readByte() == STRING_TYPE_UTF) {
							httpProxyHost = oi.readUTF();
						}
						httpProxyPort = oi.readInt();
						if (oi.readByte() == STRING_TYPE_UTF) {
							httpsProxyHost = oi.readUTF();
						}
						httpsProxyPort = oi.readInt();
						if (oi.readByte() == STRING_TYPE_UTF) {
							ftpProxyHost = oi.readUTF();
						}
						ftpProxyPort = oi.readInt();
						if (oi.readByte() == STRING_TYPE_UTF) {
							socksProxyHost = oi.readUTF();
						}
						socksProxyPort = oi.readInt();
					}
					if (serializationCode > 5) {
						allowDataAutoUpdate = oi.readBoolean();
					}
					if (serializationCode > 6) {
						// Deserialize load state data
						int lenLoadStateData = oi.readShort();
						// The count was written as a short and each state as a single byte. Each
						// state is mapped onto the shared Integers, with any value other than 1 or
						// 2 becoming 3.
						loadStateData = new HashMap(lenLoadStateData);
						for (int i=0; i<lenLoadStateData; i++) {
							String key = oi.readUTF();
							int loadState = oi.readByte();
							loadStateData.put(key, (loadState == 2 ?
									LOADINGSTATE_AUTOMATIC_INTEGER :
									loadState == 1 ?
										LOADINGSTATE_STARTUP_INTEGER :
										LOADINGSTATE_MANUAL_INTEGER));
						}
					}
					if (serializationCode > 7) {
						// Deserialize data disabled list
						int lenDisabledList = oi.readShort();
						disabledList = new HashSet(lenDisabledList);
						for (int i=0; i<lenDisabledList; i++) {
							String key = oi.readUTF();
							disabledList.add(key);
						}
					}

				}
				catch (Exception e) {
					// Fields read before the failure keep their restored values; later fields keep
					// whatever they already held.
					logger.warning("Exception deserializing manager data: " + e);
					// the data will get rewritten.
					forceRebuild = true;
				}
				finally {
					try {
						// The lock is released before the stream is closed. Closing the stream
						// also closes the FileInputStream and the channel obtained from it.
						if (fileLock != null) fileLock.release();
						if (oi != null) oi.close();
						if (channel != null) channel.close();
					}
					catch (IOException e) {
						logger.warning("Exception deserializing manager data: " + e);
					}
				}
			}
			else {
				forceRebuild = true;
			}
		}
		if (forceRebuild && !readOnly) {
			serializeManagerData();
		}
		return forceRebuild;
	}

    /**
     * Rewrites the whole manager file in the current format on every call. It takes
     * managerSerializationLock, then loadStateDataLock and disabledListLock in turn, so callers
     * must not hold either of the latter two when calling it. Failures are only logged. Only the
     * persistent load-state map and disabled list are written.
     */
    private void serializeManagerData() {

        synchronized(managerSerializationLock) {
			FileOutputStream fos = null;
			ObjectOutputStream os = null;
			FileChannel channel = null;
			FileLock fileLock = null;
			try {
				fos = new FileOutputStream(managerPersistentFile);
				os  = new ObjectOutputStream(new BufferedOutputStream(fos));
				channel = fos.getChannel();
				// Takes an exclusive lock over the whole file, whereas restoreManagerData takes a
				// shared one.
				fileLock = channel.lock();

				os.writeInt(SERIALIZATION_VERSION_CODE);
				os.writeBoolean(isAllowInternet());

				// added with code = 2
				os.writeUTF(releaseID);

				// added with code = 3
				if (lastUpdatedSite == null) {
					os.writeByte(STRING_TYPE_NULL);
				}
				else {
					os.writeByte(STRING_TYPE_UTF);
					os.writeUTF(lastUpdatedSite);
				}
				if (lastUpdatedSiteDate == null) {
               		os.writeByte(OBJECT_TYPE_NULL);
				}
				else {
   	            	os.writeByte(OBJECT_TYPE_NOTNULL);
					os.writeObject(lastUpdatedSiteDate);
				}
				if (lastUsedSite == null) {
               		os.writeByte(STRING_TYPE_NULL);
				}
				else {
   	         		os.writeByte(STRING_TYPE_UTF);
					os.writeUTF(lastUsedSite);
				}
				if (lastUsedSiteDate == null) {
               		os.writeByte(OBJECT_TYPE_NULL);
				}
				else {
   	            	os.writeByte(OBJECT_TYPE_NOTNULL);
					os.writeObject(lastUsedSiteDate);
				}
				os.writeInt(numPacletsDownloaded);

				// added with code = 5
				os.writeByte(useProxy);
				os.writeBoolean(isDocAutoUpdate());
				if (httpProxyHost == null) {
               		os.writeByte(STRING_TYPE_NULL);
				}
				else {
   	            	os.writeByte(STRING_TYPE_UTF);
					os.writeUTF(httpProxyHost);
				}
				os.writeInt(httpProxyPort);
				if (httpsProxyHost == null) {
               		os.writeByte(STRING_TYPE_NULL);
				}
				else {
   	            	os.writeByte(STRING_TYPE_UTF);
					os.writeUTF(httpsProxyHost);
				}
				os.writeInt(httpsProxyPort);
				if (ftpProxyHost == null) {
               		os.writeByte(STRING_TYPE_NULL);
				}
				else {
   	            	os.writeByte(STRING_TYPE_UTF);
					os.writeUTF(ftpProxyHost);
				}
				os.writeInt(ftpProxyPort);
				if (socksProxyHost == null) {
               		os.writeByte(STRING_TYPE_NULL);
				}
				else {
   	            	os.writeByte(STRING_TYPE_UTF);
					os.writeUTF(socksProxyHost);
				}
				os.writeInt(socksProxyPort);

				// added with code = 6
				os.writeBoolean(isDataAutoUpdate());

				// added with code = 7
				synchronized (loadStateDataLock) {
                    os.writeShort(loadStateData.size());
					for (Iterator iter=loadStateData.keySet().iterator(); iter.hasNext();) {
                        String key = (String) iter.next();
                        os.writeUTF(key);
                        os.writeByte(((Integer) loadStateData.get(key)).intValue());
					}
				}

				// added with code = 8
				synchronized (disabledListLock) {
                    os.writeShort(disabledList.size());
					for (Iterator iter=disabledList.iterator(); iter.hasNext();) {
                        String key = (String) iter.next();
                        os.writeUTF(key);
					}
				}

			}
			catch (Exception e) {
				logger.warning("Exception serializing manager data: " + e);
			}
			finally {
				try {
					// Flushing before the lock is released makes the buffered bytes reach the file
					// while it is still locked.
					if (os != null) os.flush();
					if (fileLock != null) fileLock.release();
					if (os != null) os.close();
					if (channel != null) channel.close();
				}
				catch (IOException e) {
					logger.warning("Exception serializing manager data: " + e);
					// Closing the channel also releases the lock and the file.
					try {
						if (channel != null) channel.close();
					}
					catch (IOException ee) {}
				}
			}
		}
    }

    /**
     * Removes paclets in place through the iterator, so the collection passed in must support
     * Iterator.remove.
     */
    private void removeDisabledPaclets(Collection paclets) {
        for (Iterator iter=paclets.iterator(); iter.hasNext();) {
            IPaclet p = (IPaclet) iter.next();
            if (!isEnabled(p)) {
                iter.remove();
            }
        }
    }

    /**
     * Scans candidates in order. An existing File or file: URL returns its canonical path. The
     * first URL of any other protocol ends the scan: its string is returned if the server reports
     * it exists, otherwise null is returned, and later candidates are not looked at. The server is
     * checked only when internet use and doc auto-update are both on.
     */
    private String pickExistingDocResource(List filesOrURLs) {
        Iterator iter = filesOrURLs.iterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof File) {
                File f = (File) obj;
                if (f.exists()) {
                    return FileUtils.safeCanonicalPath(f);
                }
            }
            else if (obj instanceof URL && ((URL) obj).getProtocol().toLowerCase().equals("file")) {
                File f = new File(((URL) obj).getPath());
                if (f.exists()) {
                    return FileUtils.safeCanonicalPath(f);
                }
             }
            else if (obj instanceof URL) {
                boolean existsOnServer = false;
                if (isAllowInternet() && isDocAutoUpdate()) {
                    try {
                        httpHandler.checkURLExists((URL) obj);
                        existsOnServer = true;
                    }
                    catch (HttpHandlerException e) {
                    }
                }
                return existsOnServer ? ((URL) obj).toString() : null;
            }
            else {
                assert false;
            }
        }
        return null;
    }

    /**
     * Carries the still-running installer out of resolveDocResource, so resolveDocResourceAsync
     * can pass it to the progress page.
     */
    private class DownloadNeedsProgressPageException extends Exception {
        PacletInstaller installer;
        DownloadNeedsProgressPageException(PacletInstaller installer) {
            this.installer = installer;
        }
    }

    //-----------------------------------------------------------------------------------
    //
    // Low-overhead PacletManager methods for situations where the PM needs to be
    // prompted for certain configuration data with only a quick bare-minimum
    // restoration of data.
    //
    //-----------------------------------------------------------------------------------

    /**
     * Returns the proxy settings stored for the given kernel version, read
     * through a minimally initialized PacletManager object.
     *
     * @param kernelFullVersionNumber String
     * @param userBaseDir String
     * @return ProxySettings
     */
    public static ProxySettings getProxySettings(String kernelFullVersionNumber, String userBaseDir) {
        // Example: base directory /home/u gives /home/u/Paclets/Configuration. The stub reads
        // managerData_<version>.pmd there in read-only mode, so the version given must be the one
        // without patch level that a full manager uses. If nothing is read, the field defaults are
        // copied: mode 1, null hosts and ports 0.
        String persistentDataDir = new File(new File(userBaseDir, "Paclets"), ("Configuration")).getAbsolutePath();
        PacletManager stubPM = new PacletManager(kernelFullVersionNumber, persistentDataDir);
        ProxySettings ps = ProxySettings.getInstance();
        ps.setProxyInfo(stubPM.useProxy,
                        stubPM.httpProxyHost, stubPM.httpProxyPort,
                        stubPM.httpsProxyHost, stubPM.httpsProxyPort,
                        stubPM.ftpProxyHost, stubPM.ftpProxyPort,
                        stubPM.socksProxyHost, stubPM.socksProxyPort
        );
        return ps;
    }

    /**
     * Sets only the two fields restoreManagerData needs for reading. Every other field keeps its
     * default, and readOnly prevents any write.
     */
    private PacletManager(String kernelFullVersionNumber, String persistentDataDir) {
        this.persistentDataDir = new File(persistentDataDir);
        this.managerPersistentFile = new File(persistentDataDir,
				MANAGER_PERSISTENT_BASE_FILE_NAME + '_' +
				kernelFullVersionNumber + ".pmd");
		restoreManagerData(true);
    }

	/**
	 * Polynomial hash with multiplier 31 over the lower-cased string, so paths that differ only in
	 * letter case share a data file. Example: ab gives 31*97+98 = 3105.
	 */
	private static int stringHash(String s) {
    	int hash = 0;
        int off = 0;
        char val[] = s.toLowerCase().toCharArray(); // get the canonical form
        final int len = val.length;
        for (int i=0; i<len; i++) {
           hash = 31*hash + val[off++];
        }
		return Math.abs(hash);
	}

    private static class PacletSerializeAction implements ScheduledAction {
        /**
         * Held weakly so a pending save never keeps an otherwise unreachable manager alive.
         */
        WeakReference weakPM;
        PacletSerializeAction(PacletManager pm) {
            this.weakPM = new WeakReference(pm);
        }
        public boolean doAction() {
            PacletManager pm = (PacletManager) weakPM.get();
            if (pm != null) {
                pm.serializePaclets();
            }
            return pm != null; // keep alive only if underlying object also alive
        }
    }
	
}

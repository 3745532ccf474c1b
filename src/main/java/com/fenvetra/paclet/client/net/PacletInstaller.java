/*
 * Downloads a paclet on its own thread and installs it through the PacletManager. Callers asking
 * for the same paclet file and install location at the same time share one installer. create looks
 * the pair up in a static map, run removes it when finished, and a lock file beside the download
 * coordinates with other processes installing the same paclet. Progress, cancellation and download
 * errors come from the wrapped PacletDownloader, while installation errors are kept separately.
 */
package com.fenvetra.paclet.client.net;

import com.fenvetra.paclet.IPaclet;
import com.fenvetra.paclet.client.FileUtils;
import com.fenvetra.paclet.client.PacletManager;
import com.fenvetra.paclet.client.PacletSite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;

public class PacletInstaller extends Thread {

    // members set in constructor
    private IPaclet sourcePaclet;
    private PacletManager pm;
    private PacletSite ps;
    private String pacletFileName;
    private File installLocation;

    // download and install state
    private PacletDownloader downloader = null;
    private volatile boolean downloadUnnecessary = false;
    private volatile IPaclet installedPaclet = null;
    private volatile Exception exception = null;
    private volatile boolean isFinished = false;

    /**
     * Keyed by the paclet file name concatenated with the install location's string form; all
     * access synchronizes on the map itself.
     */
    private static HashMap pacletsInProgress = new HashMap();
    
    /**
     * Returns the installer in progress for the same qualified-name file and install location, or
     * creates and registers a new one. The lookup and insert share one synchronized block, so
     * concurrent callers get a single instance. The same paclet for a different location gets its
     * own installer.
     */
    public static PacletInstaller create(IPaclet sourcePaclet, File installLocation, PacletManager pm, PacletSite ps,
                                         HttpHandler httpHandler, boolean forceServer) {
        String pacletFileName = sourcePaclet.getPacletInfo().getQualifiedName() + ".paclet";
        PacletInstaller installer;
        synchronized (pacletsInProgress) {
            PacletInstaller inst = (PacletInstaller)pacletsInProgress.get(pacletFileName + installLocation);
            if (inst == null) {
                inst = new PacletInstaller(sourcePaclet, pacletFileName, installLocation, pm, ps, httpHandler, forceServer);
                pacletsInProgress.put(pacletFileName + installLocation, inst);
            }
            installer = inst;
        }
        return installer;
    }
    
    private PacletInstaller(IPaclet sourcePaclet, String fileName, File installLocation, PacletManager pm, PacletSite ps,
                            HttpHandler httpHandler, boolean forceServer) {
        // The downloader is created now but is run only from run(), on this thread.
        this.downloader = httpHandler.createPacletDownloader(fileName, ps, forceServer);
        this.sourcePaclet = sourcePaclet;
        this.ps = ps;
        this.pm = pm;
        this.pacletFileName = fileName;            
        this.installLocation = installLocation;
    }

    public boolean isFinished() {
        return this.isFinished;
    }

    public void cancel() {
        this.downloader.cancel();
    }

    public boolean wasCancelled() {
        return this.downloader.wasCancelled();
    }

    /**
     * Counts as OK when another process had already installed the paclet, or when the download
     * finished with no exception and no cancel.
     */
    public boolean downloadOK() {
        return this.downloadUnnecessary || 
                (this.downloader.isFinished() && this.downloader.getException() == null && !this.downloader.wasCancelled());
    }

    public String getSite() {
        return this.downloader.getSite();
    }

    public PacletSite getSiteObject() {
        return this.downloader.getSiteObject();
    }

    public String getPacletFilename() {
        return this.pacletFileName;
    }

    public int getTotalBytes() {
        return this.downloader.getTotalBytes();
    }

    public int getTotalBytesDownloaded() {
        return this.downloader.getTotalBytesDownloaded();
    }

    /**
     * Downloading fills the first 90%, and installing shows only as the jump to 1.0. A half-done
     * download gives 0.45, and -1.0 passes through unchanged.
     */
    public double getProgress() {
        if (this.isFinished()) {
            return 1.0;
        } else {
            double downloadProgress = this.downloader.getProgress();
            if (downloadProgress == -1.0) {
                return -1.0;
            } else {
                return 0.90 * downloadProgress;
            }
        }   
    }

    public IPaclet getPaclet() {
        return this.installedPaclet;
    }
    
    /**
     * A download exception takes precedence over one raised while locking or installing.
     */
    public Exception getException() {
        Exception e = this.downloader.getException();
        return e != null ? e : this.exception;
    }

    public int getRejectionCode()
    {
      return downloader.getRejectionCode();
    }
    
    /**
     * Shared instances may be started by several callers. A finished one is not restarted, and the
     * IllegalThreadStateException from starting an already started thread is ignored.
     */
    public void start() {
        if (this.isFinished) return;
        try {
            super.start();
        } catch (IllegalThreadStateException e) {
            // do nothing.
        }
    }

    public void waitFor() throws InterruptedException {
        this.join();
    }

    public void waitFor(int millis) throws InterruptedException {
        this.join(millis);
    }

    public void run() {
        File downloadedPacletFile = null;
        File pacletLockFile = null;
        FileChannel channel = null;
        FileLock fileLock = null;
        boolean alreadyRunning = false;
        try {
            String outputFilename = downloader.getFilename();
            pacletLockFile = new File(outputFilename + ".lock");
            // createNewFile returns false when the lock file already exists, which is taken as a
            // sign that another installer got there first.
            alreadyRunning = !pacletLockFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(pacletLockFile);
            channel = fos.getChannel();
            // tryLock returns null when another process holds the lock. Either signal means the
            // paclet may already be installed by the time the lock is ours.
            fileLock = channel.tryLock();
            boolean looksLikeAnotherProcessJustGotThisPaclet = alreadyRunning || (fileLock == null);  
            if (fileLock == null) {
                fileLock = channel.lock();  // this will block until the other process is finished installing the paclet
            }
            if (looksLikeAnotherProcessJustGotThisPaclet) {
                // After reloading, the paclet counts as already installed only if found under
                // installLocation/<qualified name>. In that case the download is skipped and
                // downloadOK reports true.
                pm.restorePaclets(true);  // need to do this so the other process's paclet installation is picked up
                File newPacletLocation = new File(installLocation, sourcePaclet.getPacletInfo().getQualifiedName());
                IPaclet existingPaclet = pm.lookupPaclet(sourcePaclet.getPacletInfo().getQualifiedName(), newPacletLocation.getAbsolutePath());
                if (existingPaclet != null) {
                    installedPaclet = existingPaclet;
                    downloadUnnecessary = true;
                    return;
                }
            }
            downloader.run();
            downloadedPacletFile = downloader.getFile();
            if (downloadOK()) {
                ps.pacletDownloaded();
                String path = FileUtils.safeCanonicalPath(downloadedPacletFile);
                try {
                    // Installation errors of any type are stored for getException instead of
                    // propagating out of the thread.
                    installedPaclet = pm.installPaclet(path, true/*ignoreMissingDependencies*/);
                } catch (Exception e) {
                    this.exception = e;
                }
            }
        } catch (IOException e) {
            this.exception = e;
        } finally {
            // Set before cleanup, so a create call landing before the map removal below still
            // returns this instance, and its start then does nothing.
            this.isFinished = true;
            try {
                // remove the downloaded paclet file
                if (downloadedPacletFile != null) {
                    downloadedPacletFile.delete();
                }
                // release and remove the lock file so that it isn't left behind holding the lock
                if (fileLock != null) fileLock.release();
                if (channel != null) channel.close();  
                if (pacletLockFile != null) pacletLockFile.delete();
            } catch (IOException e) {
            }
            synchronized (pacletsInProgress) {
                // Removing the entry lets a later create build a fresh installer for the same
                // paclet and location.
                pacletsInProgress.remove(pacletFileName + installLocation);
            }
        }
    }

}

/*
 * Runs PacletManager against loopback HTTP servers and file: URLs that SiteTestSupport builds,
 * covering site registration, updates, remote finds, installs through PacletInstaller, the three
 * site-file formats, saved site lists, proxy and basic-auth credentials, and error reporting. Each
 * test packs paclets into a site directory under its own temp folder, serves it, and starts a
 * manager with base tmp/k through main. The manager instance and the captured kernel packets are
 * static and shared, so stop() waits for background threads before closing the test's server.
 */
package com.fenvetra.paclet.client;

import static com.fenvetra.paclet.client.SiteTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fenvetra.paclet.IPaclet;
import com.fenvetra.paclet.PacletFactory;
import com.fenvetra.paclet.Utils;
import com.fenvetra.paclet.client.net.HttpHandlerException;
import com.fenvetra.paclet.client.net.PacletInstaller;
import com.fenvetra.paclet.impl.Paclet;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 16-18: paclet sites, remote find, download and install. */
public class PacletSiteTest {

    /**
     * JUnit gives each test method a fresh directory of its own, so sites and manager bases never
     * carry over between tests.
     */
    @TempDir
    File tmp;

    /**
     * Set by the tests that serve something; it stays null otherwise, and stop() checks for that.
     */
    HttpServer server;

    @AfterEach
    void stop() throws InterruptedException {
        // Background saves and updates may still be reading from the server or writing under tmp,
        // so they are joined before the server goes down and the directory is removed.
        quiet();
        if (server != null) {
            // A delay of 0 closes the server at once without waiting on open exchanges.
            server.stop(0);
        }
    }

    /**
     * Searches by name only, with null for every other criterion.
     */
    private static IPaclet[] remote(PacletManager pm, String name) {
        return pm.findPacletsRemote(name, null, null, null, null, null, null, null, null);
    }

    private static IPaclet[] local(PacletManager pm, String name) {
        // Searches installed paclets by name only: every other criterion is null and the last flag
        // is false.
        return pm.findPaclets(name, null, null, null, null, null, null, null, null, null, null, null, false);
    }

    @Test
    void addUpdateFindRemotelyAndInstall() throws Exception {
        // Both paclets are listed in PacletSite.m and packed under Paclets/, so either can be
        // found and installed.
        server = serve(site(tmp, new String[] {"Alpha", "Beta"}, new String[] {"Alpha", "Beta"}), null);
        PacletManager pm = start(new File(tmp, "k"));
        PacletSite ps = pm.addPacletSite(url(server), "Loopback", false);
        // The lookup must give back the very object that addPacletSite created and registered.
        assertSame(ps, pm.lookupPacletSite(url(server)));
        pm.updatePacletSite(url(server), false);
        // The update is done by the time the call returns, because the result is checked straight
        // away.
        assertNull(ps.getLastException());

        IPaclet[] found = remote(pm, "Alpha");
        assertEquals(1, found.length);
        assertTrue(found[0].isRemote());
        // The location of a remote paclet is the site's base URL, in the same form url() builds:
        // no trailing slash.
        assertEquals(url(server), found[0].getLocation());
        // Finding a paclet remotely installs nothing.
        assertEquals(0, local(pm, "Alpha").length);

        // The version "1.0" matches the fixed version that pack() writes.
        PacletInstaller installer = pm.createPacletInstaller("Alpha", "1.0");
        installer.start();
        installer.waitFor(10000);
        assertTrue(installer.isFinished());
        assertNull(installer.getException());
        IPaclet[] installed = local(pm, "Alpha");
        assertEquals(1, installed.length);
        assertFalse(installed[0].isRemote());
        // The paclet is unpacked as Name-Version under User/Paclets/Repository of the manager's
        // base.
        assertTrue(new File(userPaclets(new File(tmp, "k")), "Alpha-1.0/PacletInfo.m").isFile());
        // the downloaded file is removed from the temp directory after the install
        assertFalse(new File(tmp, "k/User/Paclets/Temporary/Alpha-1.0.paclet").exists());
    }

    @Test
    void siteFilesMzAndBinAndFileURLSitesAreRead() throws Exception {
        // Gamma is both listed and packed, so all three sites below offer the same paclet.
        File dir = site(tmp, new String[] {"Gamma"}, new String[] {"Gamma"});
        // PacletSite.mz: a zip holding PacletSite.m
        File mz = new File(tmp, "mz");
        mz.mkdirs();
        // The zip holds the same PacletSite.m text under that entry name.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(mz, "PacletSite.mz")))) {
            z.putNextEntry(new ZipEntry("PacletSite.m"));
            z.write(Files.readAllBytes(new File(dir, "PacletSite.m").toPath()));
        }
        // PacletSite.bin as Utils writes it
        File bin = new File(tmp, "bin");
        bin.mkdirs();
        IPaclet[] ps = PacletFactory.createPaclets(new File(dir, "PacletSite.m"));
        // The cast is needed because the writer takes Paclet[], while the factory returns
        // IPaclet[].
        Utils.writePacletSiteBinFile(new Paclet[] {(Paclet) ps[0]}, new File(bin, "PacletSite.bin").getPath());
        // Serving tmp as a whole makes /mz and /bin two separate site roots on one server,
        // alongside the siteNNN directory.
        server = serve(tmp, null);

        PacletManager pm = start(new File(tmp, "k"));
        // File.toURI adds a trailing slash for an existing directory, and it is stripped here so
        // the file: URL has the same form as the http ones.
        String[] urls = {url(server) + "/mz", url(server) + "/bin", dir.toURI().toString().replaceAll("/$", "")};
        for (int i = 0; i < urls.length; i++) {
            pm.addPacletSite(urls[i], "site " + i, false);
            pm.updatePacletSite(urls[i], false);
            assertNull(pm.lookupPacletSite(urls[i]).getLastException(), urls[i]);
            // Once all three sites list Gamma, a find without a site limit would give more
            // matches, so passing the site URL third must limit the search to that site.
            IPaclet[] found = pm.findPacletsRemote("Gamma", null, urls[i], null, null, null, null, null, null);
            assertEquals(1, found.length, urls[i]);
        }
        // a paclet installs from the file: site too
        PacletInstaller installer = pm.createPacletInstaller(
            pm.findPacletsRemote("Gamma", null, urls[2], null, null, null, null, null, null)[0]);
        // The installer is built from the remote paclet object, which points at the file: site,
        // rather than from a name and version.
        installer.start();
        installer.waitFor(10000);
        assertNull(installer.getException());
        assertEquals(1, local(pm, "Gamma").length);
    }

    @Test
    void renamedAndRemovedSitesAreSavedForTheNextStart() throws Exception {
        File base = new File(tmp, "k");
        // Port 1 on loopback is never contacted, since none of these sites is updated.
        PacletManager pm = start(base);
        // each change is saved on its own thread; one at a time, so the last save is the last change
        pm.addPacletSite("http://127.0.0.1:1/a", "A", false);
        quiet();
        pm.addPacletSite("http://127.0.0.1:1/b", "B", false);
        quiet();
        pm.renamePacletSite("http://127.0.0.1:1/a", "Renamed");
        quiet();
        // removePacletSite returns the site it removed, or the assertion fails.
        assertNotNull(pm.removePacletSite("http://127.0.0.1:1/b"));
        quiet();

        // A second start with the same base must read the saved list: B is gone and A keeps its
        // new name.
        PacletSite[] sites = start(base).getPacletSites();
        assertEquals(1, sites.length);
        assertEquals("http://127.0.0.1:1/a", sites[0].getBaseURL());
        assertEquals("Renamed", sites[0].getName());
    }

    @Test
    void initSiteFromArgvThroughAnAuthenticatingProxyReportsToPacletManager() throws Exception {
        // the code counts only sites under .vendor.example; a manual proxy points them at loopback,
        // and the proxy's credentials come from the kernel's passwordDialog
        final String pass = "Basic " + Base64.getEncoder().encodeToString("pu:pp".getBytes());
        // A 407 answer with Proxy-Authenticate makes the client treat the challenge as coming from
        // a proxy, not from the site.
        server = serve(site(tmp, new String[] {"Delta"}, new String[] {"Delta"}), new Authenticator() {
            public Result authenticate(HttpExchange ex) {
                if (pass.equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"))) {
                    return new Success(new HttpPrincipal("pu", "proxy"));
                }
                ex.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
                return new Retry(407);
            }
        });
        // The kernel link answers every passwordDialog with pu and pp.
        kernel("pu", "pp");
        File base = new File(tmp, "k");
        PacletManager pm = start(base);
        // The manual proxy is set before the restart, and the restarted manager is expected to
        // send the vendor host through it to the loopback server.
        pm.setProxy(null, "HTTP", "127.0.0.1", server.getAddress().getPort());
        try {
            // The init site is passed as a triple of URL, name and "True" in the argv.
            pm = start(base, new String[] {"http://paclets.vendor.example", "Vendor", "True"});
            // The lambda needs an effectively final copy of pm.
            final PacletManager pm2 = pm;
            // The init site is updated on a background thread, so the test polls for it rather
            // than asserting at once.
            await(() -> pm2.getLastUpdatedSite() != null);
            assertEquals("http://paclets.vendor.example", pm.getLastUpdatedSite());
            // The dialog names the PacletSite.bin URL and the proxy host, which shows the
            // credentials were asked for the proxy.
            assertTrue(packets().contains("passwordDialog[\"http://paclets.vendor.example/PacletSite.bin\", \"127.0.0.1\", True]"), packets());
            PacletInstaller installer = pm.createPacletInstaller("Delta", null);
            installer.start();
            installer.waitFor(10000);
            assertNull(installer.getException());
            assertEquals(1, pm.getNumPacletsDownloaded());
            assertEquals("http://paclets.vendor.example", pm.getLastUsedSite());
        } finally {
            // Restoring Automatic keeps later tests in this JVM off the manual proxy, even when an
            // assertion fails.
            pm.setProxy("Automatic", null, null, 0);
        }
    }

    @Test
    void basicCredentialsComeFromThePasswordDialog() throws Exception {
        // Epsilon is listed but not packed; only the update is exercised here.
        server = serve(site(tmp, new String[] {"Epsilon"}, new String[0]), new BasicAuthenticator("paclets") {
            public boolean checkCredentials(String user, String password) {
                return user.equals("ann") && password.equals("secret");
            }
        });
        PacletManager pm = start(new File(tmp, "k"));
        pm.addPacletSite(url(server), "Guarded", false);

        // With no credentials, passwordDialog is answered with Null, so the update ends in a 401.
        kernel(null, null);
        pm.updatePacletSite(url(server), false);
        Exception e = pm.lookupPacletSite(url(server)).getLastException();
        assertEquals(401, ((HttpHandlerException) e).httpStatusCode);
        assertTrue(packets().contains("passwordDialog"));
        assertEquals(0, remote(pm, "Epsilon").length);

        // After retrying with the credentials the authenticator accepts, the listing is read and
        // Epsilon becomes findable.
        kernel("ann", "secret");
        pm.updatePacletSite(url(server), false);
        assertNull(pm.lookupPacletSite(url(server)).getLastException());
        assertEquals(1, remote(pm, "Epsilon").length);
    }

    @Test
    void siteErrors() throws Exception {
        server = serve(site(tmp, new String[] {"Zeta"}, new String[0]), null);
        File empty = new File(tmp, "empty");
        empty.mkdirs();
        // This server answers every path with 404, because its root holds no files.
        HttpServer none = serve(empty, null);
        int closed;
        // A free port is found and its socket closed at once, so nothing listens there when the
        // manager tries to connect.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        String down = "http://127.0.0.1:" + closed;
        PacletManager pm = start(new File(tmp, "k"));
        try {
            // every file 404: not a paclet site
            pm.addPacletSite(url(none), "None", false);
            pm.updatePacletSite(url(none), false);
            Exception e = pm.lookupPacletSite(url(none)).getLastException();
            assertTrue(e instanceof PacletSiteException && e.getMessage().contains("not appear to be a valid paclet site"), "" + e);
        } finally {
            none.stop(0);
        }
        // unreachable: update fails and testConnectivity returns the exception
        pm.addPacletSite(down, "Down", false);
        pm.updatePacletSite(down, false);
        assertTrue(pm.lookupPacletSite(down).getLastException().getMessage().startsWith("Error contacting site"));
        // testConnectivity returns the failure rather than throwing; for this refused connection
        // the status field of the returned exception holds 200.
        Exception ce = pm.testConnectivity(down + "/PacletSite.m");
        assertEquals(200, ((HttpHandlerException) ce).httpStatusCode);
        assertFalse(pm.lookupPacletSite(down).isOK());
        // Null means the URL could be fetched.
        assertNull(pm.testConnectivity(url(server) + "/PacletSite.m"));

        // a listed paclet whose file is missing on the site
        pm.addPacletSite(url(server), "Site", false);
        pm.updatePacletSite(url(server), false);
        // Zeta is listed but has no packed file, so the download gets a 404.
        PacletInstaller installer = pm.createPacletInstaller("Zeta", null);
        installer.start();
        installer.waitFor(10000);
        assertEquals(404, ((HttpHandlerException) installer.getException()).httpStatusCode);
        // A failed install leaves no paclet on the installer and nothing installed.
        assertNull(installer.getPaclet());
        assertEquals(0, local(pm, "Zeta").length);
    }
}

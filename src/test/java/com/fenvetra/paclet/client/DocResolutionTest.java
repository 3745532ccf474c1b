/*
 * Checks how PacletManager turns a documentation link base and page name into a notebook path or
 * URL. The docs may come from installed paclets, downloaded system docs, layout docs or remote
 * sites. SiteTestSupport helpers build kernel directories, packed paclets, sites and a loopback
 * server, and the server field is stopped after each test once quiet has run. docPaclet writes a
 * Paclet with one English Documentation extension whose single resource is
 * ReferencePages/Symbols/<linkBase>Fn. resolve calls resolveDocResource with its remaining flags
 * false.
 */
package com.fenvetra.paclet.client;

import static com.fenvetra.paclet.client.SiteTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fenvetra.jlink.Expr;
import com.fenvetra.paclet.PacletFactory;
import com.fenvetra.paclet.PacletPacker;
import com.fenvetra.paclet.client.collection.LayoutDocsPacletCollection;
import com.fenvetra.paclet.client.net.PacletInstaller;
import com.fenvetra.paclet.impl.Paclet;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 19: documentation resolution. */
public class DocResolutionTest {

    @TempDir
    File tmp;

    HttpServer server;

    @AfterEach
    void stop() throws InterruptedException {
        quiet();
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Pages sit under this path relative to a paclet's root. A page such as ref/AlphaFn maps to a
     * file here named AlphaFn.nb.
     */
    private static final String DOC = "Documentation/English/ReferencePages/Symbols/";

    private static String docPaclet(String name, String linkBase) {
        return "Paclet[Name -> \"" + name + "\", Version -> \"1.0\", Extensions -> {{\"Documentation\", Language -> "
            + "\"English\", LinkBase -> \"" + linkBase + "\", Resources -> {\"ReferencePages/Symbols/" + linkBase + "Fn\"}}}]";
    }

    private static String resolve(PacletManager pm, String linkBase, String page) throws Exception {
        return pm.resolveDocResource(linkBase, page, null, "English", false, false, false);
    }

    @Test
    void resolvesInstalledDownloadedAndLayoutDocs() throws Exception {
        File base = new File(tmp, "k");
        // downloaded docs: the SystemDocumentation group file for this kernel version
        File sysDocs = new File(userPaclets(base), "SystemDocumentation");
        // The group file holds a PacletGroup with one paclet, so paclets wrapped in a group are
        // found as well.
        write(new File(sysDocs, "PacletInfo_8.0.0.m"), "PacletGroup[\n" + docPaclet("SystemDocs_English_Omega", "Omega") + "\n]");
        write(new File(sysDocs, DOC + "OmegaFn.nb"), "Notebook[{}]");
        // layout docs: <layoutDocsDir>/English/PacletInfo.db, written by the project's own writer
        File english = new File(layoutDocs(base), "English");
        english.mkdirs();
        Paclet lambda = (Paclet) PacletFactory.createPaclets(new StringReader(docPaclet("Lambda", "Lambda")), "")[0];
        // The layout collection is read from a database file, so it is written with the
        // collection's own writer rather than as text, and the name is given without an extension.
        LayoutDocsPacletCollection.writeDocsDBFile(new Paclet[] {lambda}, new File(english, "PacletInfo").getPath());
        write(new File(english, DOC + "LambdaFn.nb"), "Notebook[{}]");

        PacletManager pm = start(base);
        pack(tmp, tmp, "Alpha", "");
        pm.installPaclet(new File(tmp, "Alpha-1.0.paclet").getPath(), false);

        File alpha = new File(userPaclets(base), "Alpha-1.0/" + DOC + "AlphaFn.nb");
        assertEquals(alpha.getCanonicalPath(), resolve(pm, "Alpha", "ref/AlphaFn"));
        assertEquals(new File(sysDocs, DOC + "OmegaFn.nb").getCanonicalPath(),
                     resolve(pm, "Omega", "ref/OmegaFn"));
        assertEquals(new File(english, DOC + "LambdaFn.nb").getCanonicalPath(), resolve(pm, "Lambda", "ref/LambdaFn"));
        // A page that no paclet lists gives null rather than a path.
        assertNull(resolve(pm, "Alpha", "ref/NoSuchFn"));
        // Lookup by resource uses the path as the extension lists it, with no ref/ prefix.
        assertEquals(1, pm.findPacletsForDocResource("Lambda", null, "ReferencePages/Symbols/LambdaFn", "English", false, false, true).size());
        // The message URI drops the context's backquote and uses the symbol as the page, so Alpha`
        // and AlphaFn give paclet:Alpha/ref/AlphaFn.
        assertEquals("paclet:Alpha/ref/AlphaFn", pm.createMessageURI("Alpha`", "AlphaFn", "usage", "English"));
    }

    @Test
    void remoteDocPacletInstallsOnRequestOrIsLinkedOnTheSite() throws Exception {
        File idr = site(tmp, new String[] {"Beta"}, new String[] {"Beta"});
        // a remote paclet that does not install from a doc request: its pages unpacked on the site
        File plain = site(tmp, "", new String[] {"Mu"}, new String[] {"Mu"});
        // Unpacking Mu beside its .paclet on the site lets the manager point straight at the page
        // there without installing anything.
        new PacletPacker().addSourceLocation(new File(plain, "Paclets/Mu-1.0.paclet")).setDestination(new File(plain, "Paclets")).unpack();
        server = serve(tmp, null);
        File base = new File(tmp, "k");
        PacletManager pm = start(base);
        String[] sites = {url(server) + "/" + idr.getName(), url(server) + "/" + plain.getName()};
        for (int i = 0; i < sites.length; i++) {
            pm.addPacletSite(sites[i], "Loopback " + i, false);
            pm.updatePacletSite(sites[i], false);
        }
        // The answer is a URL under the second site, through the unpacked Mu-1.0 directory, and
        // the next line shows that Mu was not installed.
        assertEquals(sites[1] + "/Paclets/Mu-1.0/./" + DOC + "MuFn.nb", resolve(pm, "Mu", "ref/MuFn"));
        assertEquals(0, pm.findPaclets("Mu", null, null, null, null, null, null, null, null, null, null, null, false).length);
        String path;
        try {
            // Depending on how quickly the download runs, this call either returns the installed
            // path at once or throws.
            path = resolve(pm, "Beta", "ref/BetaFn");
        } catch (Exception e) {
            // a download that looks slow is handed to a progress page; it still installs
            assertTrue(e.getClass().getName().endsWith("DownloadNeedsProgressPageException"), "" + e);
            await(() -> new File(userPaclets(base), "Beta-1.0/PacletInfo.m").exists());
            quiet();
            path = resolve(pm, "Beta", "ref/BetaFn");
        }
        assertEquals(new File(userPaclets(base), "Beta-1.0/" + DOC + "BetaFn.nb").getCanonicalPath(), path);
    }

    @Test
    void asyncAnswerReachesTheKernel() throws Exception {
        // Zeta and Kappa are listed on the site and install from a doc request; Zeta's file is
        // missing, Kappa's comes slowly (about 3 s)
        server = serve(site(tmp, new String[] {"Zeta", "Kappa"}, new String[0]), null);
        pack(tmp, tmp, "Kappa", ", InstallFromDocRequest -> True");
        final byte[] kappa = Files.readAllBytes(new File(tmp, "Kappa-1.0.paclet").toPath());
        // This context replaces the file the site serves for Kappa. It writes one byte at a time
        // with a pause, so the body takes about three seconds. The pause is 3000 ms divided by the
        // file length, which rounds down to zero for files over 3000 bytes.
        server.createContext("/Paclets/Kappa-1.0.paclet", ex -> {
            ex.sendResponseHeaders(200, kappa.length);
            for (int i = 0; i < kappa.length; i++) {
                ex.getResponseBody().write(kappa[i]);
                ex.getResponseBody().flush();
                try {
                    Thread.sleep(3000 / kappa.length);
                } catch (InterruptedException e) {
                }
            }
            ex.close();
        });
        PacletManager pm = start(new File(tmp, "k"));
        pm.addPacletSite(url(server), "Loopback", false);
        pm.updatePacletSite(url(server), false);
        pack(tmp, tmp, "Alpha", "");
        pm.installPaclet(new File(tmp, "Alpha-1.0.paclet").getPath(), false);
        kernel(null, null);
        Expr fe = new Expr("feData");
        Expr done = new Expr(Expr.SYMBOL, "done");

        // The async answer arrives as a packet. The fe, done and 7 arguments are echoed unchanged
        // at the end of docLinkCallback, after the path, fragment, URI, link base and page.
        pm.resolveDocResourceAsync("Alpha", "ref/AlphaFn", null, "English", "paclet:Alpha/ref/AlphaFn", "frag",
                                   false, false, false, true, fe, done, new Expr(7));
        String path = new File(userPaclets(new File(tmp, "k")), "Alpha-1.0/" + DOC + "AlphaFn.nb").getCanonicalPath();
        await(() -> packets().contains("docLinkCallback"));
        assertTrue(packets().contains("PacletManager`Package`docLinkCallback[" + new Expr(path) + ", \"frag\", "
                                      + "\"paclet:Alpha/ref/AlphaFn\", \"Alpha\", \"ref/AlphaFn\", True, \"feData\", done, 7]"),
                   packets());

        pm.resolveDocResourceAsync("Zeta", "ref/ZetaFn", null, "English", "paclet:Zeta/ref/ZetaFn", "",
                                   false, false, false, true, fe, done, new Expr(7));
        // Zeta is listed on the site but its file is not served, so the answer is an errorDialog
        // carrying a Java object.
        await(() -> packets().contains("errorDialog"));
        assertTrue(packets().contains("PacletManager`Package`errorDialog[JavaObject["), packets());

        pm.resolveDocResourceAsync("Kappa", "ref/KappaFn", null, "English", "paclet:Kappa/ref/KappaFn", "",
                                   false, false, false, true, fe, done, new Expr(7));
        await(() -> packets().contains("doProgressPage"));
        // A slow download is answered with doProgressPage, which carries the PacletInstaller
        // object and the original paclet URI.
        assertTrue(packets().matches("(?s).*PacletManager`Package`doProgressPage\\[JavaObject\\[\\d+, \""
                                     + PacletInstaller.class.getName() + "\"\\], \"paclet:Kappa/ref/KappaFn\", .*"), packets());
        // the download goes on and installs
        await(() -> pm.findPaclets("Kappa", null, null, null, null, null, null, null, null, null, null, null, false).length == 1);
    }
}

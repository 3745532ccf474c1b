/*
 * Builds the fixtures for the site tests: PacletInfo.m text packed with PacletPacker, site
 * directories holding a PacletSite.m listing, a static loopback file server with an optional
 * authenticator, and a manager started through main. The kernel link end writes every packet into
 * the shared packets buffer, which kernel() resets and packets() reads. quiet() and await() let
 * tests wait on the manager's background threads without fixed sleeps.
 */
package com.fenvetra.paclet.client;

import com.fenvetra.kernel.KernelLinkEnd;
import com.fenvetra.kernel.KernelStandIn;
import com.fenvetra.paclet.PacletPacker;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Test support for the paclet site and documentation jobs: PacletManager started through main()
 * with the argv the kernel stand-in builds, paclets packed with PacletPacker, and a static file
 * server on loopback.
 */
class SiteTestSupport {

    /** The kernel's end of StdLink: every packet PacletManager sends back is printed here. */
    static final ByteArrayOutputStream packets = new ByteArrayOutputStream();

    /**
     * Each call goes through main again and returns whatever instance main left prepared; a second
     * call with the same base reads what the first one saved.
     */
    static PacletManager start(File base, String[]... initSites) throws Exception {
        String[] argv = KernelStandIn.buildArgv(base, "8.0", "English", new String[0], false, initSites);
        PacletManager.main(argv);
        return PacletManager.getPreparedInstance();
    }

    /** Installs the kernel stand-in's end of the link; passwordDialog gets user/password or Null. */
    static void kernel(String user, String password) throws Exception {
        // Reset and read both hold the buffer's own monitor, which ByteArrayOutputStream's
        // synchronized write also takes, so a packet is never cut in half.
        synchronized (packets) {
            packets.reset();
        }
        KernelLinkEnd.install(new PrintStream(packets, true), user, password);
    }

    static String packets() {
        synchronized (packets) {
            return new String(packets.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    static File userPaclets(File base) {
        return new File(base, "User/Paclets/Repository");
    }

    static File layoutDocs(File base) {
        return new File(base, "Installation/Documentation");
    }

    /**
     * Writes work/name/PacletInfo.m with one English reference page name + "Fn", packs it into
     * dest with PacletPacker and returns the PacletInfo.m text.
     */
    static String pack(File work, File dest, String name, String extra) throws Exception {
        // For name "Alpha" with the default extra this gives Paclet[Name -> "Alpha", Version ->
        // "1.0", InstallFromDocRequest -> True, Extensions -> {...}] with one English symbol page
        // AlphaFn.
        String pi = "Paclet[Name -> \"" + name + "\", Version -> \"1.0\"" + extra
            + ", Extensions -> {{\"Documentation\", Language -> \"English\", LinkBase -> \"" + name
            + "\", Resources -> {\"ReferencePages/Symbols/" + name + "Fn\"}}}]";
        // All calls share work/src, so packing the same name again rewrites its sources.
        File src = new File(work, name);
        write(new File(src, "PacletInfo.m"), pi);
        write(new File(src, "Documentation/English/ReferencePages/Symbols/" + name + "Fn.nb"), "Notebook[{}]");
        dest.mkdirs();
        new PacletPacker().addSourceLocation(src).setDestination(dest).pack();
        return pi;
    }

    /** A site directory: PacletSite.m naming every given paclet, and the named ones packed under Paclets/. */
    static File site(File work, String[] listed, String[] packed) throws Exception {
        // The default extra marks every paclet with InstallFromDocRequest -> True.
        return site(work, ", InstallFromDocRequest -> True", listed, packed);
    }

    static File site(File work, String extra, String[] listed, String[] packed) throws Exception {
        // nanoTime makes the directory name unique, so several sites can share one work directory.
        File site = new File(work, "site" + System.nanoTime());
        StringBuffer s = new StringBuffer("PacletSite[");
        for (int i = 0; i < listed.length; i++) {
            // Listed paclets are packed into work/unused only to get their PacletInfo text, so
            // listing a paclet never makes it downloadable.
            String pi = pack(new File(work, "src"), new File(work, "unused"), listed[i], extra);
            // For {"Alpha", "Beta"} this yields
            // PacletSite[Paclet[...Alpha...],\nPaclet[...Beta...]]; an empty list yields
            // PacletSite[].
            s.append(i > 0 ? ",\n" : "").append(pi);
        }
        for (int i = 0; i < packed.length; i++) {
            // Only the paclets packed here can be downloaded, so a name that is listed but not
            // packed gets a 404 on install.
            pack(new File(work, "src"), new File(site, "Paclets"), packed[i], extra);
        }
        write(new File(site, "PacletSite.m"), s.append("]").toString());
        return site;
    }

    static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves the files under root on 127.0.0.1 at an ephemeral port; anything else is 404. */
    static HttpServer serve(final File root, Authenticator auth) throws IOException {
        // Port 0 takes an ephemeral port, and backlog 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // The request path is resolved under root, so /mz/PacletSite.mz reads
            // root/mz/PacletSite.mz; directories and missing files give 404.
            File f = new File(root, ex.getRequestURI().getPath());
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
            boolean head = ex.getRequestMethod().equals("HEAD");
            // A length of -1 sends no body, which covers both HEAD requests and 404 answers.
            ex.sendResponseHeaders(body != null ? 200 : 404, head || body == null ? -1 : body.length);
            if (!head && body != null) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        }).setAuthenticator(auth);
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        // The URL has no trailing slash, so tests append paths such as /mz or /PacletSite.m to it.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Waits for the PacletManager's background threads (saves, updates) running now. */
    static void quiet() throws InterruptedException {
        // Joining one thread can let another start, so the scan repeats until a full pass finds
        // none or 10 s have passed.
        long end = System.currentTimeMillis() + 10000;
        boolean busy = true;
        while (busy && System.currentTimeMillis() < end) {
            busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().startsWith("PM LowPriorityThread")) {
                    // Math.max keeps the timeout at least 1 ms, because join(0) would wait forever
                    // once the deadline has passed.
                    t.join(Math.max(1, end - System.currentTimeMillis()));
                    // getAllStackTraces lists only live threads, so the next pass confirms the
                    // joined thread is gone.
                    busy = true;
                }
            }
        }
    }

    /**
     * Polls every 50 ms and throws AssertionError after 10 s, so JUnit reports a timeout as a test
     * failure.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            Thread.sleep(50);
        }
    }
}

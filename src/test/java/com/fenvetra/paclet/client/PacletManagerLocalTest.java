/*
 * Runs PacletManager the way a kernel starts it, through main with a generated argument list. It
 * checks install, lookup, enabled and load state, the files written for the kernel to read, extra
 * directories and saved preferences. Before each test, Foo (Automatic loading, with Kernel and
 * Resource extensions) and Bar (Startup loading) are packed into tmp/out. start opens a fresh
 * session on the same base directory, so calling it twice in one test acts as a restart that must
 * reload the saved state.
 */
package com.fenvetra.paclet.client;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvetra.kernel.KernelStandIn;
import com.fenvetra.paclet.IPaclet;
import com.fenvetra.paclet.PacletException;
import com.fenvetra.paclet.PacletFactory;
import com.fenvetra.paclet.PacletPacker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 7-15: PacletManager as main() builds it from the argv the kernel passes, managing local
 * paclets packed with PacletPacker.
 */
class PacletManagerLocalTest {

    @TempDir
    File tmp;
    File base;
    File foo;
    File bar;

    @BeforeEach
    void pack() throws Exception {
        base = new File(tmp, "base");
        // Each listed file is written with its own name inside a comment, since the tests only
        // need the file to exist.
        foo = pack("Foo", "Paclet[Name -> \"Foo\", Version -> \"1.0\", Loading -> Automatic, Extensions -> {"
            + "{\"Kernel\", Context -> \"Foo`\", Symbols -> {\"FooF\", \"FooG\"}},"
            + "{\"Resource\", Root -> \"Data\", Resources -> {\"table.txt\"}}}]",
            "Kernel/init.m", "Kernel/TextResources/FunctionInformation.m", "Data/table.txt");
        bar = pack("Bar", "Paclet[Name -> \"Bar\", Version -> \"2.1\", Loading -> Startup, Extensions -> {"
            + "{\"Kernel\", Context -> {\"Bar`\"}, Symbols -> {\"BarF\"}}}]",
            "Kernel/Bar.m");
    }

    private File pack(String name, String pacletInfo, String... files) throws Exception {
        File dir = new File(tmp, "src/" + name);
        write(new File(dir, "PacletInfo.m"), pacletInfo);
        for (String f : files) {
            write(new File(dir, f), "(* " + f + " *)");
        }
        File out = new File(tmp, "out");
        out.mkdirs();
        // pack returns the created .paclet file, which the tests then install or unpack.
        return new PacletPacker().addSourceLocation(dir).setDestination(out).pack();
    }

    private static void write(File f, String text) throws Exception {
        // Parent directories are created so nested paths such as
        // Kernel/TextResources/FunctionInformation.m can be written directly.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * A new kernel session on base: main with the argv the kernel passes. A kernel quits between
     * sessions; here the previous session's startup threads are let finish instead.
     */
    private PacletManager start(String... extraDirs) throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("PM LowPriorityThread")) {
                // Each join waits at most 10 seconds, so a thread that never ends delays start by
                // that much rather than hanging it.
                t.join(10000);
            }
        }
        PacletManager.main(KernelStandIn.buildArgv(base, "8.0", "English", extraDirs, false, new String[0][]));
        // main returns nothing, so the session it prepared is read back through
        // getPreparedInstance.
        return PacletManager.getPreparedInstance();
    }

    private static IPaclet[] find(PacletManager pm, String name, String context, String enabled) {
        // Null filters match anything. The enabled filter is the string "True" or "False", as the
        // kernel passes it.
        return pm.findPaclets(name, null, null, null, null, null, context, null, null, enabled, null, null, true);
    }

    @Test
    void installFindByNameAndContextThenUninstall() throws Exception {
        PacletManager pm = start();
        IPaclet p = pm.installPaclet(foo.getPath(), false);
        pm.installPaclet(bar.getPath(), false);
        // Installing unpacks into User/Paclets/Repository/<name>-<version> under base.
        File dir = new File(base, "User/Paclets/Repository/Foo-1.0");
        assertTrue(new File(dir, "PacletInfo.m").isFile());

        IPaclet[] byName = find(pm, "Foo", null, null);
        assertEquals(1, byName.length);
        assertEquals("1.0", byName[0].getVersion());
        IPaclet[] byContext = find(pm, null, "Bar`", null);
        assertEquals(1, byContext.length);
        assertEquals("Bar", byContext[0].getName());
        // lookupPaclet by qualified name and location gives back the same object that findPaclets
        // returned.
        assertSame(byName[0], pm.lookupPaclet("Foo-1.0", dir.getPath()));
        // Part 9 of the information expression holds the paclet's contexts as a list.
        assertEquals("{\"Foo`\"}", pm.getPacletInformation(p).part(9).toString());

        pm.uninstallPaclet(byName[0]);
        assertEquals(0, find(pm, "Foo", null, null).length);
        assertFalse(dir.exists());
        // Only Bar remains once Foo is uninstalled.
        assertEquals(1, find(pm, null, null, null).length);
    }

    @Test
    void disableAndEnable() throws Exception {
        PacletManager pm = start();
        IPaclet p = pm.installPaclet(foo.getPath(), false);
        // setEnabled returns the previous state: true when disabling the enabled paclet, and false
        // when enabling it again.
        assertTrue(pm.setEnabled(p, false));
        assertFalse(pm.isEnabled(p));
        assertEquals(1, find(pm, "Foo", null, "False").length);
        assertEquals(0, find(pm, "Foo", null, "True").length);
        // A disabled paclet no longer answers for its context.
        assertNull(pm.contextToFileName(null, "Foo`"));
        assertFalse(pm.setEnabled(p, true));
        assertTrue(pm.isEnabled(p));
        assertNotNull(pm.contextToFileName(null, "Foo`"));
    }

    @Test
    void loadStateAndTheFilesTheKernelReads() throws Exception {
        PacletManager pm = start();
        IPaclet f = pm.installPaclet(foo.getPath(), false);
        IPaclet b = pm.installPaclet(bar.getPath(), false);
        // Here Automatic loading reads as 2 and Startup as 1.
        assertEquals(2, pm.getLoadState(f));
        assertEquals(1, pm.getLoadState(b));
        File declare = new File(tmp, "declare.m");
        File preload = new File(tmp, "preload.m");
        File funcInfo = new File(tmp, "funcinfo.m");

        pm.writeDeclareLoad(declare.getPath(), true);
        pm.writePreload(preload.getPath());
        pm.writeFunctionInformation(funcInfo.getPath());
        // The declare file lists each Automatic paclet as its context followed by its symbols,
        // qualified with that context.
        assertEquals("{{\"Foo`\",\"Foo`FooF\",\"Foo`FooG\"}}", read(declare));
        assertTrue(read(preload).matches("\\{\".*Bar-2\\.1.*Bar\\.m\"\\}"), read(preload));
        assertTrue(read(funcInfo).matches("\\{\".*Foo-1\\.0.*FunctionInformation\\.m\"\\}"), read(funcInfo));

        // setLoadState returns the old state: Foo goes from 2 to 1, and Bar from 1 to 3, which
        // drops it from both files.
        assertEquals(2, pm.setLoadState(f, 1));
        assertEquals(1, pm.setLoadState(b, 3));
        IPaclet[] startup = pm.findPaclets(null, null, null, null, null, null, null, null, null, null, "Startup", null, true);
        assertEquals(1, startup.length);
        assertEquals("Foo", startup[0].getName());
        pm.writeDeclareLoad(declare.getPath(), false);   // kept without force
        assertEquals("{{\"Foo`\",\"Foo`FooF\",\"Foo`FooG\"}}", read(declare));
        pm.writeDeclareLoad(declare.getPath(), true);
        pm.writePreload(preload.getPath());
        assertEquals("{}", read(declare));
        // Foo is now the Startup paclet, so the preload entry points at its Kernel/init.m.
        assertTrue(read(preload).matches("\\{\".*Foo-1\\.0.*init\\.m\"\\}"), read(preload));
    }

    @Test
    void transientLoadStateOfAnExtraDirectoryFromArgv() throws Exception {
        File extra = new File(tmp, "extra");
        extra.mkdirs();
        new PacletPacker().addSourceLocation(foo).setDestination(extra).unpack();
        PacletManager pm = start(extra.getPath());
        IPaclet p = find(pm, "Foo", null, null)[0];
        // Paclets found through a directory given in the startup arguments report their Automatic
        // state only through the transient data.
        assertEquals(0, pm.getDeclareLoadData(null).length);
        assertEquals(1, pm.getTransientDeclareLoadData().length);
        assertEquals(2, pm.setLoadState(p, 3));
        assertEquals(3, pm.getLoadState(p));
        // Setting a state explicitly takes the paclet out of the transient list.
        assertEquals(0, pm.getTransientDeclareLoadData().length);
    }

    @Test
    void contextToFileNameAndExtensionResources() throws Exception {
        PacletManager pm = start();
        pm.installPaclet(foo.getPath(), false);
        pm.installPaclet(bar.getPath(), false);
        File fooDir = new File(base, "User/Paclets/Repository/Foo-1.0");
        File barDir = new File(base, "User/Paclets/Repository/Bar-2.1");
        assertEquals(new File(fooDir, "Kernel/init.m").getCanonicalPath(),
                     new File(pm.contextToFileName(null, "Foo`")).getCanonicalPath());
        assertEquals(new File(barDir, "Kernel/Bar.m").getCanonicalPath(),
                     new File(pm.contextToFileName(null, "Bar`")).getCanonicalPath());
        // A context that no paclet declares gives null.
        assertNull(pm.contextToFileName(null, "Baz`"));

        // Only Foo has a Resource extension, so one row comes back, holding the resource's full
        // path and the paclet name.
        String[][] res = pm.getExtensionResources(null, "Resource", "Resources", null, null, null);
        assertEquals(1, res.length);
        assertEquals(new File(fooDir, "Data/table.txt").getCanonicalPath(), new File(res[0][0]).getCanonicalPath());
        assertEquals("Foo", res[0][1]);
        // findFile takes the paclet name as the first path segment and resolves the rest inside
        // that paclet.
        assertEquals(new File(fooDir, "Data/table.txt").getCanonicalPath(),
                     new File(pm.findFile("Foo/Data/table.txt")).getCanonicalPath());
    }

    @Test
    void extraPacletDirectoryGivenRelative() throws Exception {
        PacletManager pm = start();
        File cwd = new File(tmp, "session");
        new File(cwd, "extra").mkdirs();
        new PacletPacker().addSourceLocation(foo).setDestination(new File(cwd, "extra")).unpack();
        // The relative name is resolved against the given working directory, and the canonical
        // path is returned. Adding the same directory again gives null, and removing it returns
        // that same path.
        String added = pm.addPacletDirectory("extra", cwd.getPath());
        assertEquals(new File(cwd, "extra").getCanonicalPath(), added);
        IPaclet[] found = find(pm, "Foo", null, null);
        assertEquals(1, found.length);
        assertTrue(found[0].getLocation().startsWith(added));
        assertNull(pm.addPacletDirectory("extra", cwd.getPath()));
        assertEquals(added, pm.removePacletDirectory("extra", cwd.getPath()));
        assertEquals(0, find(pm, "Foo", null, null).length);
    }

    @Test
    void pacletStateSurvivesARestart() throws Exception {
        PacletManager pm = start();
        IPaclet f = pm.installPaclet(foo.getPath(), false);
        IPaclet b = pm.installPaclet(bar.getPath(), false);
        pm.setEnabled(b, false);
        pm.setLoadState(f, 3);

        pm = start();
        assertEquals(2, find(pm, null, null, null).length);
        assertFalse(pm.isEnabled(find(pm, "Bar", null, null)[0]));
        assertEquals(3, pm.getLoadState(find(pm, "Foo", null, null)[0]));
        File declare = new File(tmp, "declare.m");
        pm.writeDeclareLoad(declare.getPath(), true);
        // Foo was set to 3 before the restart, so nothing is written to the declare file.
        assertEquals("{}", read(declare));
    }

    @Test
    void preferencesAndProxySurviveARestart() throws Exception {
        PacletManager pm = start();
        assertTrue(pm.isAllowInternet());
        pm.setAllowInternet(false);
        pm.setDocAutoUpdate(false);
        pm.setDataAutoUpdate(false);
        pm.setProxy(null, "HTTP", "proxy.example", 3128);
        pm.setProxy(null, "Socks", "socks.example", 1080);
        // The HTTP and Socks settings are stored separately, and the lookups give http URLs the
        // HTTP proxy and https URLs the Socks one.
        assertArrayEquals(new String[] {"proxy.example", "3128"}, pm.getProxyHostAndPort("http://site.example/x"));
        assertArrayEquals(new String[] {"socks.example", "1080"}, pm.getProxyHostAndPort("https://site.example/x"));

        pm = start();
        assertFalse(pm.isAllowInternet());
        assertFalse(pm.isDocAutoUpdate());
        assertFalse(pm.isDataAutoUpdate());
        // The stored proxy info is a flat array: the use-proxy flag, then host and port pairs,
        // with null and "0" where no host is set.
        assertArrayEquals(new String[] {"True", "proxy.example", "3128", null, "0", null, "0", "socks.example", "1080"},
                          pm.getProxyInfo());
        // what the activation service reads: the stored settings, applied for HTTP requests
        org.apache.commons.httpclient.HostConfiguration hc = PacletManager.getProxySettings("8.0",
            new File(base, "User").getPath()).getProxyForHttpClient("http://site.example/x");
        assertEquals("proxy.example", hc.getProxyHost());
        assertEquals(3128, hc.getProxyPort());

        // Passing "False" turns proxies off, after which both the manager and the stored settings
        // give null for the same URL.
        pm.setProxy("False", null, null, 0);
        assertNull(pm.getProxyHostAndPort("http://site.example/x"));
        assertNull(PacletManager.getProxySettings("8.0", new File(base, "User").getPath())
                       .getProxyForHttpClient("http://site.example/x"));
    }

    @Test
    void installOverAnExistingPacletAndDisablingAPackedOne() throws Exception {
        PacletManager pm = start();
        pm.installPaclet(foo.getPath(), false);
        PacletException e = assertThrows(PacletException.class, () -> pm.installPaclet(foo.getPath(), false));
        assertEquals(PacletException.INSTALLING_DUPLICATE, e.getCode());
        // With the second argument true, a second install of a paclet already present returns null
        // and leaves a single copy.
        assertNull(pm.installPaclet(foo.getPath(), true));   // already present: nothing unpacked
        assertEquals(1, find(pm, "Foo", null, null).length);

        // A paclet read straight from the .paclet file is not installed. Disabling it and
        // uninstalling it throw with different codes, while isEnabled just answers false.
        IPaclet packed = PacletFactory.createPaclets(bar)[0];
        e = assertThrows(PacletException.class, () -> pm.setEnabled(packed, false));
        assertEquals(PacletException.PACLET_NOT_INSTALLED2, e.getCode());
        assertFalse(pm.isEnabled(packed));
        e = assertThrows(PacletException.class, () -> pm.uninstallPaclet(packed));
        assertEquals(PacletException.PACLET_NOT_INSTALLED, e.getCode());
    }
}

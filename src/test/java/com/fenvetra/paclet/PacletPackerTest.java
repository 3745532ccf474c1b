/*
 * Drives PacletPacker through its main entry point using the option strings a user types. It
 * checks packing, listing, unpacking, the help and version output, and refusals. writePaclet
 * builds a small MyPaclet source directory that includes a CVS folder. run swaps System.out for a
 * buffer so a test can read what main printed, and other test classes reuse both helpers.
 */
package com.fenvetra.paclet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PacletPackerTest {

    @TempDir
    File tmp;

    /** A hand-written paclet directory, as a new user makes one. */
    static File writePaclet(File parent) throws IOException {
        File dir = new File(parent, "MyPaclet");
        new File(dir, "Kernel").mkdirs();
        // The CVS folder exists so the listing and the unpacked tree can show that it was left out
        // of the archive.
        new File(dir, "CVS").mkdirs();
        write(new File(dir, "PacletInfo.m"), "Paclet[Name -> \"MyPaclet\", Version -> \"1.0\",\n"
            + "  Extensions -> {{\"Kernel\", Context -> \"MyPaclet`\"}, {\"Documentation\", Language -> \"English\"}}]\n");
        write(new File(dir, "Kernel/init.m"), "Print[1]");
        write(new File(dir, "CVS/Entries"), "x");
        return dir;
    }

    static void write(File f, String s) throws IOException {
        Files.write(f.toPath(), s.getBytes("UTF-8"));
    }

    /** Runs main with stdout captured; returns what it printed. */
    static String run(String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // An autoflush stream, plus the finally block that restores the old stream, keeps main's
        // output in the buffer and keeps later output out of it even when main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            PacletPacker.main(args);
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    @Test
    public void packListUnpackThroughMain() throws Exception {
        File src = writePaclet(tmp);
        File out = new File(tmp, "out");
        out.mkdirs();
        run("-pack", src.getPath(), "-dest", out.getPath());
        File paclet = new File(out, "MyPaclet-1.0.paclet");
        assertTrue(paclet.isFile());

        String listing = run("-list", paclet.getPath(), "-dest", out.getPath());
        // Listing order is not asserted, so the lines are sorted first. Directories end in a
        // slash, and no CVS entry appears.
        assertArrayEquals(new String[] {"MyPaclet-1.0/", "MyPaclet-1.0/Kernel/", "MyPaclet-1.0/Kernel/init.m",
            "MyPaclet-1.0/PacletInfo.m"}, sortedLines(listing));

        File un = new File(tmp, "un");
        run("-unpack", paclet.getPath(), "-dest", un.getPath());
        assertEquals("Print[1]", new String(Files.readAllBytes(new File(un, "MyPaclet-1.0/Kernel/init.m").toPath())));
        assertFalse(new File(un, "MyPaclet-1.0/CVS").exists());
    }

    static String[] sortedLines(String s) {
        // \R matches any line break, so the output splits the same way with Windows or Unix line
        // endings.
        String[] lines = s.trim().split("\\R");
        java.util.Arrays.sort(lines);
        return lines;
    }

    @Test
    public void barePacletArgumentUnpacks() throws Exception {
        File out = new File(tmp, "out");
        out.mkdirs();
        // With no operation flag, a directory argument is packed here, and a .paclet argument on
        // the next line is unpacked.
        run("-dest", out.getPath(), writePaclet(tmp).getPath());
        File un = new File(tmp, "un");
        run("-dest", un.getPath(), new File(out, "MyPaclet-1.0.paclet").getPath());
        assertTrue(new File(un, "MyPaclet-1.0/PacletInfo.m").isFile());
    }

    @Test
    public void helpVersionAndBadOption() throws Exception {
        assertTrue(run("-help").contains("-unpack"));
        assertEquals("0.1", run("-version").trim());
        PrintStream old = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            // An unknown option does not throw out of main; the only sign of it is the message
            // written to System.err.
            run("-nosuch");
        } finally {
            System.setErr(old);
        }
        assertTrue(err.toString().contains("parsing failed"), err.toString());
    }

    @Test
    public void packWithoutPacletInfoWritesNothing() throws Exception {
        File dir = new File(tmp, "NoInfo");
        dir.mkdirs();
        write(new File(dir, "a.m"), "1");
        File out = new File(tmp, "out");
        out.mkdirs();
        PacletInfoException e = assertThrows(PacletInfoException.class,
            () -> run("-pack", dir.getPath(), "-dest", out.getPath()));
        assertEquals(PacletInfoException.NOT_FOUND, e.getCode());
        // A failed pack must leave the destination empty, with no partial archive behind.
        assertEquals(0, out.list().length);
    }

    @Test
    public void entryOutsideDestinationIsRefused() throws Exception {
        File bad = new File(tmp, "Bad-1.0.paclet");
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(bad));
        // The entry name climbs one level above the unpack directory. Unpacking must throw an
        // IOException whose message says outside, and must write nothing into tmp.
        jar.putNextEntry(new ZipEntry("../evil.txt"));
        jar.write('x');
        jar.close();
        File un = new File(tmp, "un");
        un.mkdirs();
        IOException e = assertThrows(IOException.class, () -> run("-unpack", bad.getPath(), "-dest", un.getPath()));
        assertTrue(e.getMessage().contains("outside"));
        assertFalse(new File(tmp, "evil.txt").exists());
    }
}

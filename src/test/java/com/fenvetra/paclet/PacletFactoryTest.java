/*
 * Exercises PacletFactory as it reads paclet descriptions from text, directories, packed .paclet
 * files and the binary site file, and checks the error codes its parser reports. parse feeds a
 * string through createPacletInfos with a fixed source name. errorCode returns the
 * PacletInfoException code of a parse that must fail. Several tests use PacletPackerTest's helpers
 * to write files and build a packed MyPaclet 1.0, so they depend on that fixture.
 */
package com.fenvetra.paclet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.paclet.extension.DemonstrationExtension;
import com.fenvetra.paclet.extension.DocumentationExtension;
import com.fenvetra.paclet.extension.Extension;
import com.fenvetra.paclet.extension.FrontEndExtension;
import com.fenvetra.paclet.extension.GenericExtension;
import com.fenvetra.paclet.extension.KernelExtension;
import com.fenvetra.paclet.extension.ResourceExtension;
import com.fenvetra.paclet.extension.TextResourceExtension;
import com.fenvetra.paclet.impl.Paclet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PacletFactoryTest {

    @TempDir
    File tmp;

    static IPacletInfo[] parse(String text) throws Exception {
        return PacletFactory.createPacletInfos(new StringReader(text), "test.m");
    }

    static int errorCode(String text) {
        return assertThrows(PacletInfoException.class, () -> parse(text)).getCode();
    }

    @Test
    public void readsPacletInfoWithEachExtensionKind() throws Exception {
        File dir = new File(tmp, "P");
        dir.mkdirs();
        // The text covers nested comments, an escaped quote inside the name, a numeric version, an
        // unquoted Loading symbol and a list of system IDs. It also has one extension of each kind
        // the factory maps, ending with an unknown kind.
        PacletPackerTest.write(new File(dir, "PacletInfo.m"),
            "(* header (* nested *) *)\n"
            + "Paclet[Name -> \"My\\\"Paclet\", Version -> 2.10, BuildNumber -> 7, Loading -> Startup,\n"
            + " SystemID -> {\"Linux-x86-64\", \"Windows\"}, Internal -> True,\n"
            + " Extensions -> {\n"
            + "  {\"Application\", Context -> {\"A`\", {\"A`B`\", \"B.m\"}}, Symbols -> {A`f, \"A`g\"}},\n"
            + "  {\"Documentation\", LinkBase -> \"Lb\", Language -> \"Japanese\", Resources -> {\"guide\"}},\n"
            + "  {\"FrontEnd\", Prepend -> True},\n"
            + "  {\"Resource\", Root -> \"Data\", Resources -> {{\"r1\", \"sub/r1.txt\"}}},\n"
            + "  {\"TextResource\", Alias -> {\"al\", \"3\"}},\n"
            + "  {\"Demonstration\", LinkBase -> \"Demos\"},\n"
            + "  {\"Other\", Root -> \"o\"}}]\n");
        IPaclet p = PacletFactory.createPaclets(dir)[0];
        IPacletInfo pi = p.getPacletInfo();
        assertEquals("My\"Paclet", pi.getName());
        // The version written as the number 2.10 keeps its trailing zero, so the version is held
        // as the text written, not as a parsed number.
        assertEquals("2.10", pi.getVersion());
        assertEquals(7, pi.getBuildNumber());
        // Startup maps to load state 1; the Manual test further down maps Manual to 3.
        assertEquals(1, pi.getLoadingState());
        assertArrayEquals(new String[] {"Linux-x86-64", "Windows"}, pi.getSystemIDs());
        assertTrue(pi.isInternal());
        // The location is the directory's canonical path, so the comparison canonicalises the
        // expected path as well.
        assertEquals(dir.getCanonicalPath(), p.getLocation());

        Extension[] ext = pi.getExtensions();
        // Extensions keep their file order. Application is read as a KernelExtension, and the
        // unknown kind Other becomes a GenericExtension.
        Class[] kinds = {KernelExtension.class, DocumentationExtension.class, FrontEndExtension.class,
            ResourceExtension.class, TextResourceExtension.class, DemonstrationExtension.class, GenericExtension.class};
        assertEquals(kinds.length, ext.length);
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(kinds[i], ext[i].getClass());
        }
        KernelExtension k = (KernelExtension) ext[0];
        // The context list mixes a bare context with a {context, file} pair, and only the pair
        // supplies a path.
        assertEquals("B.m", k.getContextPath("A`B`"));
        assertArrayEquals(new String[] {"A`f", "A`g"}, k.getSymbols());
        assertEquals("Lb", ((DocumentationExtension) ext[1]).getLinkBase());
        assertEquals("Japanese", ext[1].getLanguage());
        assertTrue(((FrontEndExtension) ext[2]).isPrepend());
        assertEquals("sub/r1.txt", ext[3].getResourcePath("r1"));
        assertEquals("3", ((TextResourceExtension) ext[4]).getAliasVersion());
        assertEquals("Demos", ((DemonstrationExtension) ext[5]).getLinkBase());
        assertEquals("Other", ext[6].getName());
    }

    @Test
    public void readsPacletSiteWithSeveralPaclets() throws Exception {
        IPacletInfo[] pis = parse("PacletSite[\n Paclet[Name -> \"A\", Version -> \"1.0\"],\n"
            + " Paclet[Name -> \"B\", Version -> \"2.0.1\", PlatformQualifier -> \"Linux\"]]");
        assertEquals(2, pis.length);
        assertEquals("A-1.0", pis[0].getQualifiedName());
        // With PlatformQualifier set, the qualified name puts the qualifier between name and
        // version (B-Linux-2.0.1); without it the name is just A-1.0.
        assertEquals("B-Linux-2.0.1", pis[1].getQualifiedName());
    }

    @Test
    public void readsPacletFile() throws Exception {
        File out = new File(tmp, "out");
        out.mkdirs();
        // With no operation flag, the bare directory argument is packed into out as
        // MyPaclet-1.0.paclet.
        PacletPacker.main(new String[] {"-dest", out.getPath(), PacletPackerTest.writePaclet(tmp).getPath()});
        File f = new File(out, "MyPaclet-1.0.paclet");
        IPaclet p = PacletFactory.createPaclets(f)[0];
        assertTrue(p.isPacked());
        assertEquals("MyPaclet", p.getName());
        assertTrue(p.hasContext("MyPaclet`"));
        assertEquals("MyPaclet-1.0", PacletPacker.getPacletInfo(f).getQualifiedName());
    }

    @Test
    public void extensionDetailsSurvivePacletSiteBin() throws Exception {
        IPacletInfo pi = parse("Paclet[Name -> \"A\", Version -> \"1\", Extensions -> {{\"TextResource\", Alias -> {\"al\", \"3\"}},"
            + " {\"Demonstration\", Resources -> {{\"Foo\", \"d/#.nb\"}}}}]")[0];
        File bin = new File(tmp, "PacletSite.bin");
        // createPaclet returns an IPaclet, and the cast is needed because writePacletSiteBinFile
        // takes an array of Paclet.
        Utils.writePacletSiteBinFile(new Paclet[] {(Paclet) PacletFactory.createPaclet(pi, "site")}, bin.getPath());
        InputStream in = new FileInputStream(bin);
        Extension[] ext = Utils.readPacletSiteBinFile(in)[0].getExtensions();
        in.close();
        assertEquals("3", ((TextResourceExtension) ext[0]).getAliasVersion());
        // The Demonstration resource {Foo, d/#.nb} reads back with # replaced by Foo. This shows
        // that both the name and the template survived the write and read of the binary file.
        assertEquals("d/Foo.nb", ext[1].getResourcePath(""));
    }

    @Test
    public void missingLocationAndMovedPaclet() throws Exception {
        assertThrows(FileNotFoundException.class, () -> PacletFactory.createPaclets(new File(tmp, "none")));
        IPacletInfo pi = parse("Paclet[Name -> \"A\", Version -> \"1\"]")[0];
        Paclet moved = (Paclet) PacletFactory.createPaclet(pi, "one");
        // The hash is taken at the old location first. Equality with a paclet created at "two"
        // then shows that setLocation leaves the moved paclet comparing as one built there.
        moved.hashCode();
        moved.setLocation("two");
        assertEquals(PacletFactory.createPaclet(pi, "two"), moved);
    }

    @Test
    public void loadingIsWrittenAsAWordAndReadsBack() throws Exception {
        IPacletInfo pi = parse("Paclet[Name -> \"A\", Version -> \"1\", Loading -> Manual]")[0];
        StringBuffer s = new StringBuffer();
        // toFormattedString writes Loading as a quoted word, and parsing that text again must
        // still give state 3.
        pi.toFormattedString(s, 0, false);
        assertTrue(s.toString().contains("Loading->\"Manual\""), s.toString());
        assertEquals(3, parse(s.toString())[0].getLoadingState());
    }

    @Test
    public void syntaxErrorGivesLineAndColumn() {
        PacletInfoException e = assertThrows(PacletInfoException.class,
            () -> parse("Paclet[\n  Name -> \"A\",\n  Version -> \"1\" ; ]"));
        assertEquals(PacletInfoException.PARSING_ERROR, e.getCode());
        assertTrue(e.getMessage().contains("position 40 (line 3, column 18)"), e.getMessage());
        assertEquals(PacletInfoException.PARSING_ERROR, errorCode("Paclet[Name -> \"A"));
        // An unterminated string and an unclosed comment both end the input early, and both are
        // reported as parsing errors rather than as missing data.
        assertEquals(PacletInfoException.PARSING_ERROR, errorCode("(* open Paclet[]"));
    }

    @Test
    public void badHeadAndMissingPaclet() {
        assertEquals(PacletInfoException.BAD_HEAD, errorCode("Foo[Name -> \"A\", Version -> \"1\"]"));
        // An empty PacletSite and a text holding only a comment both parse, but they yield no
        // Paclet, which is reported with a different code from a wrong head.
        assertEquals(PacletInfoException.NO_PACLET_INFO_DATA, errorCode("PacletSite[]"));
        assertEquals(PacletInfoException.NO_PACLET_INFO_DATA, errorCode("(* nothing *)"));
    }
}

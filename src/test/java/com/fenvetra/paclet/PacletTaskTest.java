/*
 * Runs the paclet Ant task inside an in-process Ant project built from a build.xml written to the
 * temp directory. The all target packs the MyPaclet fileset, lists the resulting archive and
 * unpacks it. The missing target tries to unpack a file that does not exist. The project's base
 * directory is tmp, so the relative out, un and MyPaclet paths all resolve there.
 */
package com.fenvetra.paclet;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PacletTaskTest {

    @TempDir
    File tmp;

    private Project runAnt(String target) throws Exception {
        File build = new File(tmp, "build.xml");
        PacletPackerTest.write(build, "<project name=\"p\" basedir=\".\">\n"
            + "  <taskdef name=\"paclet\" classname=\"com.fenvetra.paclet.PacletTask\"/>\n"
            + "  <target name=\"all\">\n"
            + "    <mkdir dir=\"out\"/>\n"
            + "    <paclet dest=\"out\"><fileset dir=\"MyPaclet\"/></paclet>\n"
            + "    <paclet operation=\"list\" src=\"out/MyPaclet-1.0.paclet\"/>\n"
            + "    <paclet operation=\"unpack\" src=\"out/MyPaclet-1.0.paclet\" dest=\"un\"/>\n"
            + "  </target>\n"
            + "  <target name=\"missing\"><paclet operation=\"unpack\" src=\"none.paclet\" dest=\"un\"/></target>\n"
            + "</project>\n");
        Project project = new Project();
        project.init();
        project.setBaseDir(tmp);
        ProjectHelper.configureProject(project, build);
        // executeTarget runs the target's tasks in order, so the list and unpack steps find the
        // archive that the first paclet task made.
        project.executeTarget(target);
        return project;
    }

    @Test
    public void antPacksListsAndUnpacksFromFileset() throws Exception {
        PacletPackerTest.writePaclet(tmp);
        runAnt("all");
        assertTrue(new File(tmp, "out/MyPaclet-1.0.paclet").isFile());
        assertTrue(new File(tmp, "un/MyPaclet-1.0/Kernel/init.m").isFile());
    }

    @Test
    public void failureBecomesBuildException() {
        // A failed unpack must surface as Ant's BuildException, so a build stops as it does for
        // any other failing task.
        assertThrows(BuildException.class, () -> runAnt("missing"));
    }
}

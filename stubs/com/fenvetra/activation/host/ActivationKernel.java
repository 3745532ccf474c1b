/*
 * Stand-in for the kernel's part of the activation service: the kernel listens on a link, starts
 * activation.client.Main as a child process with the link options, sends one request a key as
 * {1, 12 strings}, prints each 8-element reply, and ends the service with {2} (or, with
 * -terminate, with the link's terminate message).
 *
 * Start: MATHEMATICA_ACTIVATIONURL=http://127.0.0.1:PORT/password \
 *        java -cp 'target/classes:target/lib/*' com.fenvetra.activation.host.ActivationKernel
 *        [-mathid ID] [-product P] [-version V] [-trial] [-userbase DIR] [-terminate] [-url URL] KEY...
 * The child inherits the environment, so MATHEMATICA_ACTIVATIONURL points it at the licensing
 * stand-in; -url URL sets that variable for the child instead. The four parts of the signing secret are sent as placeholders; the stand-in server
 * checks no signature. -userbase is the directory whose Paclets/Configuration holds the proxy
 * settings (default: a new empty directory).
 */
package com.fenvetra.activation.host;

import com.fenvetra.jlink.Expr;
import com.fenvetra.jlink.KernelLink;
import com.fenvetra.jlink.MathLink;
import com.fenvetra.jlink.MathLinkFactory;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ActivationKernel {

    public static void main(String[] args) throws Exception {
        System.exit(run(args, System.out));
    }

    /** Does the kernel's part; returns Main's exit code. */
    public static int run(String[] args, PrintStream out) throws Exception {
        String mathid = "0000-00000-00000";
        String product = "Desktop";
        String version = "8.0.0";
        String trial = "False";
        String userbase = null;
        boolean terminate = false;
        String url = null;
        List keys = new ArrayList();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-mathid"))
                mathid = args[++i];
            else if (args[i].equals("-product"))
                product = args[++i];
            else if (args[i].equals("-version"))
                version = args[++i];
            else if (args[i].equals("-userbase"))
                userbase = args[++i];
            else if (args[i].equals("-trial"))
                trial = "True";
            else if (args[i].equals("-url"))
                url = args[++i];
            else if (args[i].equals("-terminate"))
                terminate = true;
            else
                keys.add(args[i]);
        }
        if (userbase == null) {
            File dir = Files.createTempDirectory("userbase").toFile();
            dir.deleteOnExit();
            userbase = dir.getPath();
        }

        KernelLink link = MathLinkFactory.createMathLink(new String[] {"-linkmode", "listen"});
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder pb = new ProcessBuilder(new String[] {java, "-cp", System.getProperty("java.class.path"),
                "com.fenvetra.activation.client.Main", "-linkmode", "connect", "-linkname", link.getLinkName()});
        if (url != null)
            pb.environment().put("MATHEMATICA_ACTIVATIONURL", url);
        Process main = pb.inheritIO().start();
        try {
            link.connect();
            for (int i = 0; i < keys.size(); i++) {
                String[] strings = {"", userbase, "", mathid, (String) keys.get(i), product, version, trial,
                                    "part-a", "part-b", "part-c", "part-d"};
                link.putFunction("List", 1 + strings.length);
                link.put(1);
                for (int j = 0; j < strings.length; j++)
                    link.put(strings[j]);
                link.endPacket();
                Expr reply = link.getExpr();
                out.println(keys.get(i) + " -> " + reply);
            }
            if (terminate) {
                link.putMessage(MathLink.TERMINATEMESSAGE);
            } else {
                link.putFunction("List", 1);
                link.put(2);
                link.endPacket();
            }
            if (!main.waitFor(30, TimeUnit.SECONDS))
                main.destroy();
            out.println("service ended, exit code " + main.waitFor());
            return main.exitValue();
        } finally {
            link.close();
            main.destroy();
        }
    }
}

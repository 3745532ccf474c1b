/*
 * Stand-in for the kernel, the host program that loads PacletManager over a link. It does the
 * host's part and no more: from a base directory it makes the directories the kernel passes,
 * builds the argv that PacletManager.main reads and calls main; then it reads calls from standard
 * input, one a line, invokes each on PacletManager.getPreparedInstance() by reflection as the
 * kernel does, and prints the result in input form (an array one element a line). It is also the
 * other end of StdLink.getLink(): it prints every packet PacletManager sends back and answers
 * passwordDialog with the user name and password it was started with, or Null.
 *
 * Start: java -cp 'target/classes:target/lib/*' com.fenvetra.kernel.KernelStandIn -base DIR
 *        [-version 8.0] [-language English] [-site URL NAME True|False]... [-extra DIR]...
 *        [-fresh] [-user NAME -password PASSWORD]
 * A call line: methodName arg arg ...  where an argument is a "quoted string", a bare word (a
 * string, or True/False, an integer, Null as the parameter type needs), %n (element n of the last
 * list of paclets returned, 1-based) or % (the last paclet or list of paclets itself). A call
 * %.methodName args ... calls a method of the last object returned.
 */
package com.fenvetra.kernel;

import com.fenvetra.jlink.Expr;
import com.fenvetra.paclet.IPaclet;
import com.fenvetra.paclet.client.PacletManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class KernelStandIn {

    private PrintStream out;
    private Object lastResult;

    public KernelStandIn(PrintStream out) {
        this.out = out;
    }

    /**
     * The argv that the kernel passes to PacletManager.main, for a kernel whose directories all
     * lie under base. The directories are created.
     */
    public static String[] buildArgv(File base, String version, String language,
                                     String[] extraDirs, boolean freshStart, String[][] initSites) {
        File install = new File(base, "Installation");
        File shared = new File(base, "Base");
        File user = new File(base, "User");
        String[] systemPacletDirs = {
            mkdir(new File(install, "SystemFiles/Links")),
            mkdir(new File(install, "AddOns/Paclets"))
        };
        String[] applicationDirs = {
            mkdir(new File(user, "Applications")),
            mkdir(new File(shared, "Applications")),
            mkdir(new File(install, "AddOns/Applications"))
        };
        List argv = new ArrayList();
        argv.add(version);
        argv.add(String.valueOf(System.currentTimeMillis() / 1000 + 2208988800L)); // seconds since 1900
        argv.add("KernelStandIn");              // product name
        argv.add("L0000-0000");                 // license ID
        argv.add("0000-00000-00000");           // machine ID
        argv.add("");                           // activation key
        argv.add("0");                          // release ID
        argv.add("0");                          // patch level
        argv.add(systemID());
        argv.add(language);
        argv.add("False");                      // protected mode
        argv.add(mkdir(install));
        argv.add(mkdir(new File(shared, "Paclets/Repository")));
        argv.add(mkdir(new File(user, "Paclets/Repository")));
        argv.add(mkdir(new File(user, "Paclets/Configuration")));
        argv.add(mkdir(new File(user, "Paclets/Temporary")));
        argv.add(mkdir(new File(install, "Documentation")));
        addList(argv, systemPacletDirs);
        addList(argv, applicationDirs);
        addList(argv, extraDirs);
        argv.add(freshStart ? "True" : "False");
        argv.add("True");                       // read the layout docs (<Language>/PacletInfo.db)
        argv.add(String.valueOf(initSites.length));
        for (int i = 0; i < initSites.length; i++) {
            for (int j = 0; j < 3; j++) {
                argv.add(initSites[i][j]);
            }
        }
        return (String[]) argv.toArray(new String[argv.size()]);
    }

    private static void addList(List argv, String[] items) {
        argv.add(String.valueOf(items.length));
        for (int i = 0; i < items.length; i++) {
            argv.add(items[i]);
        }
    }

    private static String mkdir(File dir) {
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    private static String systemID() {
        String os = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch");
        boolean is64 = arch.endsWith("64");
        if (os.startsWith("windows")) {
            return is64 ? "Windows-x86-64" : "Windows";
        }
        if (os.startsWith("mac")) {
            return is64 ? "MacOSX-x86-64" : "MacOSX-x86";
        }
        return is64 ? "Linux-x86-64" : "Linux";
    }

    /**
     * Runs one call line against the prepared PacletManager and prints its result.
     */
    public void call(String line) {
        List tokens = tokenize(line);
        if (tokens.isEmpty()) {
            return;
        }
        String name = ((Token) tokens.get(0)).text;
        tokens.remove(0);
        Object target = PacletManager.getPreparedInstance();
        // %.method calls a method of the last object returned, as the kernel calls methods of
        // the Java objects it holds (an installer's start and waitFor, say).
        if (name.startsWith("%.") && lastResult != null) {
            target = lastResult;
            name = name.substring(2);
        }
        Method[] methods = target.getClass().getMethods();
        boolean named = false;
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (!m.getName().equals(name)) {
                continue;
            }
            named = true;
            Class[] types = m.getParameterTypes();
            if (types.length != tokens.size()) {
                continue;
            }
            Object[] args = new Object[types.length];
            boolean fits = true;
            for (int j = 0; j < types.length && fits; j++) {
                try {
                    args[j] = convert((Token) tokens.get(j), types[j]);
                }
                catch (RuntimeException e) {
                    fits = false;
                }
            }
            if (!fits) {
                continue;
            }
            try {
                Object result = m.invoke(target, args);
                if (result instanceof IPaclet || result instanceof IPaclet[]
                    || inputForm(result).startsWith("JavaObject[")) {
                    lastResult = result;
                }
                print(result);
            }
            catch (InvocationTargetException e) {
                out.println("Java::excptn: " + e.getTargetException());
                out.println("$Failed");
            }
            catch (Exception e) {
                out.println("Java::excptn: " + e);
                out.println("$Failed");
            }
            return;
        }
        out.println(named ? "Java::argx: " + name + " was called with arguments that no form of it takes."
                          : "Java::nometh: PacletManager has no public method " + name + ".");
        out.println("$Failed");
    }

    private Object convert(Token t, Class type) {
        String s = t.text;
        if (!t.quoted && s.startsWith("%")) {
            Object ref = lastResult;
            if (s.length() > 1) {
                if (ref == null || !ref.getClass().isArray()) {
                    throw new IllegalArgumentException();
                }
                ref = java.lang.reflect.Array.get(ref, Integer.parseInt(s.substring(1)) - 1);
            }
            if (ref == null || !type.isInstance(ref)) {
                throw new IllegalArgumentException();
            }
            return ref;
        }
        if (!t.quoted && s.equals("Null") && !type.isPrimitive()) {
            return null;
        }
        if (type == String.class) {
            return s;
        }
        if (type == boolean.class || type == Boolean.class) {
            if (!t.quoted && (s.equals("True") || s.equals("False"))) {
                return Boolean.valueOf(s.equals("True"));
            }
            throw new IllegalArgumentException();
        }
        if (type == int.class || type == Integer.class) {
            if (t.quoted) {
                throw new IllegalArgumentException();
            }
            return Integer.valueOf(s);
        }
        if (type == long.class || type == Long.class) {
            if (t.quoted) {
                throw new IllegalArgumentException();
            }
            return Long.valueOf(s);
        }
        if (type == Expr.class) {
            if (t.quoted) {
                return new Expr(s);
            }
            try {
                return new Expr(Long.parseLong(s));
            }
            catch (NumberFormatException e) {
                return new Expr(Expr.SYMBOL, s);
            }
        }
        throw new IllegalArgumentException();
    }

    private void print(Object result) {
        if (result != null && result.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(result);
            for (int i = 0; i < n; i++) {
                out.println(inputForm(java.lang.reflect.Array.get(result, i)));
            }
            if (n == 0) {
                out.println("{}");
            }
        }
        else {
            out.println(inputForm(result));
        }
    }

    /** A result as the kernel would show it, in input form. */
    public static String inputForm(Object o) {
        if (o == null) {
            return "Null";
        }
        if (o instanceof String) {
            return new Expr((String) o).toString();
        }
        if (o instanceof Boolean) {
            return ((Boolean) o).booleanValue() ? "True" : "False";
        }
        if (o instanceof Number || o instanceof Expr) {
            return o.toString();
        }
        if (o instanceof IPaclet) {
            return ((IPaclet) o).toExpressionForm().toString();
        }
        if (o.getClass().isArray()) {
            StringBuffer buf = new StringBuffer("{");
            int n = java.lang.reflect.Array.getLength(o);
            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    buf.append(", ");
                }
                buf.append(inputForm(java.lang.reflect.Array.get(o, i)));
            }
            return buf.append("}").toString();
        }
        return "JavaObject[" + o.getClass().getName() + "]";
    }

    private static class Token {
        String text;
        boolean quoted;
        Token(String text, boolean quoted) {
            this.text = text;
            this.quoted = quoted;
        }
    }

    private static List tokenize(String line) {
        List tokens = new ArrayList();
        int i = 0;
        int n = line.length();
        while (i < n) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            }
            else if (c == '"') {
                StringBuffer buf = new StringBuffer();
                i++;
                while (i < n && line.charAt(i) != '"') {
                    if (line.charAt(i) == '\\' && i + 1 < n) {
                        i++;
                    }
                    buf.append(line.charAt(i++));
                }
                i++;
                tokens.add(new Token(buf.toString(), true));
            }
            else {
                int start = i;
                while (i < n && !Character.isWhitespace(line.charAt(i))) {
                    i++;
                }
                tokens.add(new Token(line.substring(start, i), false));
            }
        }
        return tokens;
    }

    public static void main(String[] args) throws Exception {
        File base = null;
        String version = "8.0";
        String language = "English";
        List extraDirs = new ArrayList();
        List sites = new ArrayList();
        boolean fresh = false;
        String user = null;
        String password = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("-base")) {
                base = new File(args[++i]);
            }
            else if (a.equals("-version")) {
                version = args[++i];
            }
            else if (a.equals("-language")) {
                language = args[++i];
            }
            else if (a.equals("-extra")) {
                extraDirs.add(args[++i]);
            }
            else if (a.equals("-site")) {
                sites.add(new String[] {args[i + 1], args[i + 2], args[i + 3]});
                i += 3;
            }
            else if (a.equals("-fresh")) {
                fresh = true;
            }
            else if (a.equals("-user")) {
                user = args[++i];
            }
            else if (a.equals("-password")) {
                password = args[++i];
            }
            else {
                System.err.println("Unknown option " + a);
                System.exit(1);
            }
        }
        if (base == null) {
            System.err.println("usage: KernelStandIn -base DIR [-version V] [-language L] "
                + "[-site URL NAME True|False]... [-extra DIR]... [-fresh] [-user NAME -password PASSWORD]");
            System.exit(1);
        }
        String[] argv = buildArgv(base, version, language,
                                  (String[]) extraDirs.toArray(new String[extraDirs.size()]), fresh,
                                  (String[][]) sites.toArray(new String[sites.size()][]));
        // The kernel's part of the link: PacletManager's callbacks arrive here.
        KernelLinkEnd.install(System.out, user, password);
        PacletManager.main(argv);
        KernelStandIn kernel = new KernelStandIn(System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.equals("Quit") || line.equals("Exit")) {
                break;
            }
            if (line.length() > 0 && !line.startsWith("#")) {
                kernel.call(line);
                System.out.flush();
            }
        }
        System.exit(0);
    }
}

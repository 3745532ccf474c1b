/*
 * End-to-end tests of the SSH command-line program against an Apache MINA SSHD server on loopback.
 * The server has a generated host key, password and authorized-key login, and a shell command
 * factory. Each test launches the program in a fresh JVM with the current class path, feeds its
 * standard input, and checks its exit code and captured output. Keys are generated with JSch into
 * the shared temporary directory before the server starts. The tests cover one host, two hosts
 * with password prompts, fully interactive input, both forwarding directions, and failed
 * connection and login.
 */
package com.fenvetra.WolframSSH;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs WolframSSH.main in a child JVM (it calls System.exit) against an SSH server on loopback. */
class WolframSSHTest {

    /**
     * Static, so one directory holds the server files, keys and captured output for every test in
     * the class.
     */
    @TempDir
    static Path dir;
    static SshServer sshd;
    static String key, wrongKey, at;

    @BeforeAll
    static void startServer() throws Exception {
        // Only key's public half goes into authorized_keys, so wrongKey is a well-formed key that
        // the server rejects.
        key = writeKey("key", true);
        wrongKey = writeKey("wrongkey", false);
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port, which is read back after start.
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("hostkey")));
        sshd.setPasswordAuthenticator((user, password, session) -> user.equals("tester") && password.equals("secret"));
        sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(dir.resolve("authorized_keys")));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        // like OpenSSH: the command runs in a shell
        sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
        sshd.start();
        at = "@127.0.0.1:" + sshd.getPort();
    }

    @AfterAll
    static void stopServer() throws Exception {
        sshd.stop(true);
    }

    static String writeKey(String name, boolean authorize) throws Exception {
        KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256);
        pair.writePrivateKey(dir.resolve(name).toString());
        if (authorize) pair.writePublicKey(dir.resolve("authorized_keys").toString(), "test");
        return dir.resolve(name).toString();
    }

    /** Returns exit code, stdout, stderr. */
    static String[] run(String input, String... args) throws Exception {
        // The child uses this JVM's java binary and class path, so it sees the same classes as the
        // test.
        List<String> cmd = new ArrayList<>(Arrays.asList(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), WolframSSH.class.getName()));
        cmd.addAll(Arrays.asList(args));
        Path out = Files.createTempFile(dir, "out", ".txt"), err = Files.createTempFile(dir, "err", ".txt");
        Process p = new ProcessBuilder(cmd).redirectOutput(out.toFile()).redirectError(err.toFile()).start();
        // Closing stdin after writing gives the child end of input, so any prompt beyond the given
        // answers reads an empty line.
        try (OutputStream in = p.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // A child still running after 30 seconds is killed, and the waitFor below then returns its
        // exit value.
        if (!p.waitFor(30, TimeUnit.SECONDS)) p.destroyForcibly();
        // The byte cast turns a process exit value such as 254 back into -2, so negative statuses
        // from the program compare as negative numbers.
        return new String[] {"" + (byte) p.waitFor(), Files.readString(out), Files.readString(err)};
    }

    @Test
    void oneHostShowsOutputAndExitsWithRemoteStatus() throws Exception {
        // The words after the host make up "echo hello; exit 3" for the server's shell, so the
        // expected exit code is the remote status 3.
        String[] r = run("", "-keyfile", key, "-user", "tester", "127.0.0.1:" + sshd.getPort(), "echo", "hello;", "exit", "3");
        assertEquals("hello\n", r[1]);
        assertEquals("3", r[0]);
    }

    @Test
    void twoHostsEachRunTheCommandAskingPasswords() throws Exception {
        // Two hosts, the second named localhost, reach the same server. With no key file each one
        // asks for a password, so two lines of "secret" are fed in.
        String[] r = run("secret\nsecret\n", "tester" + at + ",tester@localhost:" + sshd.getPort(), "echo", "ran");
        // Splitting with limit -1 yields one more piece than there are occurrences of "ran", so
        // this checks that the command ran once per host.
        assertEquals(2, r[1].split("ran", -1).length - 1, r[1]);
        assertEquals("0", r[0], r[2]);
    }

    @Test
    void noArgumentsAsksLoginCommandAndKeyFile() throws Exception {
        // With no arguments, the answers are fed in the order login, command, key file.
        String[] r = run("tester" + at + "\necho asked\n" + key + "\n");
        assertTrue(r[1].endsWith("asked\n"), r[1]);
        assertEquals("0", r[0], r[2]);
    }

    @Test
    void forwardingsCarryConnections() throws Exception {
        // A line echo server on loopback is the target of both forwardings; it answers each
        // connection with "echo " plus the line it read.
        ServerSocket echo = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
        Thread server = new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = echo.accept()) {
                        String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                        new PrintWriter(s.getOutputStream(), true).println("echo " + line);
                    }
                }
            } catch (Exception ex) {
            }
        });
        server.start();
        // The local forwarding listens on lport and the remote one on rport on the server, which
        // is this same machine; both lead to the echo server.
        int lport = freePort(), rport = freePort(), target = echo.getLocalPort();
        Path done = dir.resolve("done");
        String[] r = new String[1];
        Thread program = new Thread(() -> {
            try {
                // The remote command loops until the done file exists, which keeps the session and
                // its forwardings open while the test connects.
                r[0] = run("", "-keyfile", key, "-lpr", lport + ":127.0.0.1:" + target, "-rpr", target + ":127.0.0.1:" + rport,
                        "tester" + at, "while [ ! -e " + done + " ]; do sleep 0.1; done")[0];
            } catch (Exception ex) {
            }
        });
        program.start();
        try {
            assertEquals("echo via lpr", ask(lport, "via lpr"));
            assertEquals("echo via rpr", ask(rport, "via rpr"));
        } finally {
            // Creating the done file in finally ends the remote loop even when an assertion fails,
            // so the child can exit and be joined.
            Files.createFile(done);
            program.join(30000);
            echo.close();
        }
        assertEquals("0", r[0]);
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Sends a line through a forwarded port once it listens (bounded wait), returns the answer. */
    static String ask(int port, String line) throws Exception {
        // Connections are retried every 200 ms for up to 20 seconds, because a forwarded port may
        // not be listening yet or may close at once without answering.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(200)) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                s.setSoTimeout(10000);
                new PrintWriter(s.getOutputStream(), true).println(line);
                String answer = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                // A null answer means the connection closed without a reply; it retries until the
                // deadline and then returns that null.
                if (answer != null || System.currentTimeMillis() > end) return answer;
            } catch (java.net.ConnectException ex) {
                if (System.currentTimeMillis() > end) throw ex;
            }
        }
    }

    @Test
    void failedConnectionOrLoginExitsNegative() throws Exception {
        // A port freed a moment ago has no listener, so the connection is refused and the exit
        // code must be negative.
        String[] r = run("", "-de", "tester@127.0.0.1:" + freePort(), "echo", "no");
        assertTrue(Integer.parseInt(r[0]) < 0, r[0]);
        assertTrue(r[2].contains("Connection refused"), r[2]);
        r = run("", "-keyfile", wrongKey, "tester" + at, "echo", "no");
        assertTrue(Integer.parseInt(r[0]) < 0, r[0]);
        // After the rejected key the program asks for passwords, which read empty answers at end
        // of input. Removing the prompt text must leave stdout empty, showing that the command
        // never ran.
        assertEquals("", r[1].replaceAll("Password for .*: ", ""));
    }
}

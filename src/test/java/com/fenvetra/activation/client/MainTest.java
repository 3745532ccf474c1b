/*
 * Tests the activation client's Main over a link, plus an activation run against a local licensing
 * server. startMain runs Main on a thread while the test holds the listening end, so the test acts
 * as the kernel: it sends List packets headed by a command number and reads the reply. The link
 * tests also check that Main's service thread stops on a list headed by 2 or on a terminate
 * message.
 */
package com.fenvetra.activation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fenvetra.activation.host.ActivationKernel;
import com.fenvetra.activation.host.LicensingServer;
import com.fenvetra.jlink.KernelLink;
import com.fenvetra.jlink.MathLink;
import com.fenvetra.jlink.MathLinkFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class MainTest {

    private KernelLink kernel;
    private Thread service;

    /** Main in this process over a link; the test holds the kernel's end. */
    private void startMain() throws Exception {
        // The test's link listens and Main connects by its name. Main runs on its own thread so
        // that kernel.connect here can complete.
        kernel = MathLinkFactory.createMathLink(new String[] {"-linkmode", "listen"});
        final String[] args = {"-linkmode", "connect", "-linkname", kernel.getLinkName()};
        service = new Thread(new Runnable() {
            public void run() {
                Main.main(args);
            }
        });
        service.start();
        kernel.connect();
    }

    private void send(String[] strings) throws Exception {
        // Packet shape is List[1, s1, ..., sn], where the leading integer selects the operation.
        kernel.putFunction("List", 1 + strings.length);
        kernel.put(1);
        for (int i = 0; i < strings.length; i++)
            kernel.put(strings[i]);
        kernel.endPacket();
    }

    @AfterEach
    public void closeLink() {
        // Runs after every test, including the one that never opens a link, hence the null check.
        if (kernel != null)
            kernel.close();
    }

    @Test
    public void requestsThroughMainComeBackRefused() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        HttpServer server = LicensingServer.start(0, new PrintStream(log, true));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/password";
            // Two keys, one request each, both refused by the server; the run itself must still
            // return 0.
            assertEquals(0, ActivationKernel.run(new String[] {"-url", url, "1111-2222-AAAAAA", "3333-4444-BBBBBB"},
                                                 new PrintStream(out, true)));
        } finally {
            server.stop(0);
        }
        String[] lines = out.toString().split("\n");
        assertEquals("1111-2222-AAAAAA -> {1, \"\", \"\", \"False\", \"False\", \"\", \"Failure\", "
                     + "\"Activation key 1111-2222-AAAAAA refused\"}", lines[0]);
        assertEquals("3333-4444-BBBBBB -> {1, \"\", \"\", \"False\", \"False\", \"\", \"Failure\", "
                     + "\"Activation key 3333-4444-BBBBBB refused\"}", lines[1]);
        // The server logs one line per request, so two lines show that both keys reached it.
        assertEquals(2, log.toString().split("\n").length);
    }

    @Test
    public void wrongCountGives502AndListTwoEndsTheService() throws Exception {
        startMain();
        // {1} with no strings: a count other than 12 is answered with 502
        send(new String[0]);
        assertEquals("{502, \"\", \"\", \"False\", \"False\", \"\", \"\", \"Error\"}", kernel.getExpr().toString());
        // List[2] must end the service loop, and the thread must finish within 5 seconds.
        kernel.putFunction("List", 1);
        kernel.put(2);
        kernel.endPacket();
        service.join(5000);
        assertFalse(service.isAlive());
    }

    @Test
    public void testKeyGivesItsErrorWithoutARequestAndTerminateEndsTheService() throws Exception {
        startMain();
        // no activation URL is set here, so a request would fail on the built-in host instead
        send(new String[] {"", "", "", "id", "1234-1234-EEE042", "Desktop", "8.0.0", "False", "a", "b", "c", "d"});
        assertEquals(42, kernel.getExpr().part(1).asLong());
        // A terminate message, instead of List[2], must also end the service thread.
        kernel.putMessage(MathLink.TERMINATEMESSAGE);
        service.join(5000);
        assertFalse(service.isAlive());
    }
}

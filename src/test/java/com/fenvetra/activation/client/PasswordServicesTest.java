/*
 * Checks how the activation password clients report their results. The HTTP client is run against
 * a loopback server whose reply status is chosen per request, and the command-line client runs a
 * shell script written for the test. errorCode makes one HTTP request with fixed arguments and
 * returns the resultcode carried by the request inside the PasswordException. If no exception
 * arrives, the test fails.
 */
package com.fenvetra.activation.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import com.fenvetra.paclet.client.net.ProxySettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PasswordServicesTest {

    private static int errorCode(String url) {
        try {
            new PasswordServiceHttpClientImpl(url, "frperg", ProxySettings.getInstance())
                .genPasswd("1111-22222-33333", "AAAA-BBBB-CCCCCC", "Desktop", "8.0.0", false);
        } catch (PasswordException e) {
            return e.request.resultcode;
        }
        // fail is declared to return its type parameter, so it can stand as the int return value
        // even though it always throws.
        return fail("no PasswordException");
    }

    @Test
    public void httpFailuresMapToErrorCodes() throws Exception {
        // the status to answer is the request's path
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                // A request for /403 gives substring(1) of "403", so the exchange answers with
                // status 403 and no body (a length of -1).
                ex.sendResponseHeaders(Integer.parseInt(ex.getRequestURI().getPath().substring(1)), -1);
                ex.close();
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            assertEquals(506, errorCode(base + "403"));
            assertEquals(505, errorCode(base + "404"));
        } finally {
            server.stop(0);
        }
        // This call runs after the server has stopped, so code 504 comes from a host that cannot
        // be reached rather than from an HTTP status.
        assertEquals(504, errorCode("http://licensing.invalid/password"));
    }

    @Test
    public void commandLineServiceTakesTheLastLinePrinted(@TempDir File dir) throws Exception {
        File program = new File(dir, "genpasswd");
        // The script prints a line of its own and then its third and fourth arguments joined by a
        // colon. The expected password therefore shows that only the last line is kept, and that
        // the two keys arrive as arguments three and four.
        Files.write(program.toPath(), "#!/bin/sh\necho working\necho \"$3:$4\"\n".getBytes());
        program.setExecutable(true);

        PasswordRequest r = new PasswordServiceCommandLineImpl(dir.getPath() + File.separator, "genpasswd")
            .genPasswd("1111-22222-33333", "AAAA-BBBB-CCCCCC", "Desktop", "8.0.0", false);
        assertEquals("1111-22222-33333:AAAA-BBBB-CCCCCC", r.password);
    }
}

/*
 * Stand-in for the licensing server that the activation service (activation.client.Main, through
 * PasswordServiceHttpClientImpl) asks for a password. It always refuses: every request, whatever
 * its path, method or parameters, gets the XML that PasswordServiceParser reads with result type
 * Failure, a nonzero result code, a message naming the refused key, and no password. It checks no
 * signature and issues no password; no setting changes that.
 *
 * Start: java -cp 'target/classes:target/lib/*' com.fenvetra.activation.host.LicensingServer [PORT]
 * It listens on 127.0.0.1 (PORT 0 or none: a free port), prints its URL, then one line a request.
 * Point the service at it with MATHEMATICA_ACTIVATIONURL=<that URL>.
 */
package com.fenvetra.activation.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class LicensingServer implements HttpHandler {

    /** The result code of every refusal. */
    public static final int REFUSED = 1;

    private PrintStream log;

    private LicensingServer(PrintStream log) {
        this.log = log;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, System.out);
        System.out.println("Licensing stand-in (refuses every request) at http://127.0.0.1:"
                           + server.getAddress().getPort() + "/password");
    }

    /** Starts the server on 127.0.0.1:port; each request is logged as a line on log. */
    public static HttpServer start(int port, PrintStream log) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new LicensingServer(log));
        server.start();
        return server;
    }

    public void handle(HttpExchange ex) throws IOException {
        String key = "(none)";
        String query = ex.getRequestURI().getRawQuery();
        String[] pairs = query == null ? new String[0] : query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].startsWith("actkey="))
                key = URLDecoder.decode(pairs[i].substring(7), "UTF-8");
        }
        // the parser keeps one text chunk an element, so the key goes in without entities
        key = key.replaceAll("[<>&]", "?");
        log.println("refused " + ex.getRequestMethod() + " " + ex.getRequestURI());
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<passwordresponse>\n"
                       + "  <resulttype>Failure</resulttype>\n"
                       + "  <resultcode>" + REFUSED + "</resultcode>\n"
                       + "  <message>Activation key " + key + " refused</message>\n"
                       + "</passwordresponse>\n").getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}

/*
 * Stand-in for the maker's link library (com.fenvetra.jlink): makes links from link options.
 * Links run over a loopback TCP socket; see MathLink for the options and the wire format.
 */
package com.fenvetra.jlink;

public class MathLinkFactory {

    /**
     * Options: "-linkmode listen|connect" (default listen), "-linkname PORT" (a port on
     * 127.0.0.1; listen with no name or 0 takes a free port, see KernelLink.getLinkName) and
     * "-linkprotocol" (ignored; it is always TCP). Other arguments are left alone, so a
     * program's own arguments may sit beside them. A listening link is bound here and accepts in
     * connect(); a connecting link opens its socket here.
     */
    public static KernelLink createMathLink(String[] args) throws MathLinkException {
        String mode = "listen";
        String name = null;
        for (int i = 0; args != null && i + 1 < args.length; i++) {
            if (args[i].equalsIgnoreCase("-linkmode")) {
                mode = args[++i];
            } else if (args[i].equalsIgnoreCase("-linkname")) {
                name = args[++i];
            }
        }
        int port = 0;
        try {
            if (name != null)
                port = Integer.parseInt(name.trim());
        } catch (NumberFormatException e) {
            throw new MathLinkException(MathLink.EOPTIONS, "Bad -linkname (a port is expected): " + name);
        }
        if (mode.equalsIgnoreCase("listen"))
            return new SocketLink(port, true);
        if (mode.equalsIgnoreCase("connect")) {
            if (name == null)
                throw new MathLinkException(MathLink.EOPTIONS, "-linkmode connect needs -linkname PORT");
            return new SocketLink(port, false);
        }
        throw new MathLinkException(MathLink.EOPTIONS, "Unknown -linkmode: " + mode);
    }
}

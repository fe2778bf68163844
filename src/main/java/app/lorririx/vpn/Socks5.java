/*
 * Checks that a local SOCKS5 bridge carries traffic. It connects over loopback, authenticates with
 * a username and password, tunnels to a fixed host on port 443, and sends an HTTPS request whose
 * status line must read 204. probe calls connect, which uses the exact-length read helper. connect
 * must run on a fresh socket before any other bytes, because TLS is then layered over the same
 * socket.
 */
package app.lorririx.vpn;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class Socks5 {
    private Socks5() {}

    /**
     * Host probed through the local bridge: a TLS request for its generate_204 page that
     * answers 204 shows the tunnel carries traffic.
     */
    static final String PROBE_HOST = "www.gstatic.com";
    /**
     * Any IO or runtime failure, including a timeout, a refused step or a non-204 answer, yields
     * false instead of an exception; timeout bounds the connect and every read.
     */
    static boolean probe(int port, String user, String pass, int timeout) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), timeout);
            s.setSoTimeout(timeout);
            connect(s, PROBE_HOST, 443, user, pass);
            // The true autoClose flag makes closing tls close s as well.
            final SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                .createSocket(s, PROBE_HOST, 443, true);
            try (tls) {
                tls.startHandshake();
                tls.getOutputStream().write(
                    ("GET /generate_204 HTTP/1.1\r\nHost: " + PROBE_HOST
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                // "HTTP/1.1 204" is exactly 12 ASCII bytes, so only those are read; an early end
                // of stream leaves a shorter string that fails the comparison.
                final byte[] head = new byte[12];
                int read = 0;
                for (int n; read < head.length
                    && (n = tls.getInputStream().read(head, read, head.length - read)) > 0; )
                    read += n;
                return new String(head, 0, read, StandardCharsets.US_ASCII).equals("HTTP/1.1 204");
            }
        } catch (IOException | RuntimeException e) { return false; }
    }

    /** SOCKS5 handshake with username/password authentication, then a CONNECT to host:port
     *  by domain name. Any unexpected answer fails with an IOException. */
    static void connect(Socket s, String host, int port, String user, String pass)
        throws IOException {
        final OutputStream o = s.getOutputStream(); final InputStream in = s.getInputStream();
        // Greeting: version 5, one method offered, method 2 for username/password.
        o.write(new byte[] {5, 1, 2});
        final byte[] hello = read(in, 2);
        if (hello[0] != 5 || hello[1] != 2) throw new IOException("socks method");
        final byte[] u = user.getBytes(StandardCharsets.US_ASCII),
                     p = pass.getBytes(StandardCharsets.US_ASCII);
        // Sub-negotiation is version 1, then each credential behind a one-byte length: user "ab"
        // and pass "xyz" give 3 + 2 + 3 = 8 bytes.
        final byte[] auth = new byte[3 + u.length + p.length];
        auth[0] = 1; auth[1] = (byte) u.length;
        System.arraycopy(u, 0, auth, 2, u.length);
        auth[2 + u.length] = (byte) p.length;
        System.arraycopy(p, 0, auth, 3 + u.length, p.length);
        o.write(auth);
        if (read(in, 2)[1] != 0) throw new IOException("socks auth");
        final byte[] h = host.getBytes(StandardCharsets.US_ASCII);
        // Version 5, command 1 (CONNECT), reserved 0, address type 3 (domain), length, name, then
        // the port big-endian: 443 becomes bytes 1 and 187.
        final byte[] req = new byte[7 + h.length];
        req[0] = 5; req[1] = 1; req[3] = 3; req[4] = (byte) h.length;
        System.arraycopy(h, 0, req, 5, h.length);
        req[req.length - 2] = (byte) (port >> 8); req[req.length - 1] = (byte) port;
        o.write(req);
        final byte[] r = read(in, 4);
        if (r[1] != 0) throw new IOException("socks connect " + r[1]);
        // Length of the bound address that follows, by address type.
        final int rest = switch (r[3]) {
            case 1 -> 4; case 4 -> 16;
            case 3 -> read(in, 1)[0] & 0xFF;   // a domain name carries its own length byte
            default -> -1;
        };
        if (rest < 0) throw new IOException("socks address");
        // Drains the bound address and its two port bytes so no reply bytes precede the TLS
        // stream; an IPv4 reply leaves 6.
        read(in, rest + 2);
    }

    /**
     * Loops over short reads until exactly n bytes arrive.
     */
    private static byte[] read(InputStream in, int n) throws IOException {
        final byte[] out = new byte[n]; int read = 0;
        while (read < n) {
            final int r = in.read(out, read, n - read);
            if (r < 0) throw new IOException("socks closed");
            read += r;
        }
        return out;
    }
}

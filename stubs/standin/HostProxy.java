/*
 * Stand-in infrastructure (see README "stubs/"): the provider servers that the code names by fixed
 * https host can't be had, so runs reach local stand-ins instead. This is a small local HTTP CONNECT
 * proxy, set as the JVM's https proxy (https.proxyHost/Port), that tunnels each routed host to the
 * local port of its stand-in; a local certificate authority, trusted through javax.net.ssl.trustStore,
 * issues each stand-in a certificate for its hosts. No URL of the code changes.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Protocol;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class HostProxy {
    private static final String CA_PROPERTY = "standin.ca";
    private static final Map<String, Integer> routes = new ConcurrentHashMap<>();
    private static ServerSocket proxy;
    private static HeldCertificate authority;

    private HostProxy() {
    }

    /** The JVM's one local authority: made once, kept in a system property, trusted by the JVM. */
    public static synchronized HeldCertificate authority() throws IOException {
        if (authority == null) {
            String pem = System.getProperty(CA_PROPERTY);
            if (pem == null) {
                HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).commonName("stand-in CA").build();
                pem = ca.certificatePem() + ca.privateKeyPkcs8Pem();
                File store = File.createTempFile("standin-trust", ".p12");
                store.deleteOnExit();
                try (FileOutputStream out = new FileOutputStream(store)) {
                    KeyStore keyStore = KeyStore.getInstance("PKCS12");
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("standin", ca.certificate());
                    keyStore.store(out, "standin".toCharArray());
                } catch (Exception e) {
                    throw new IOException(e);
                }
                System.setProperty("javax.net.ssl.trustStore", store.getPath());
                System.setProperty("javax.net.ssl.trustStorePassword", "standin");
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
                System.setProperty(CA_PROPERTY, pem);
            }
            authority = HeldCertificate.decode(pem);
        }
        return authority;
    }

    /** Server side TLS for the given hosts, signed by the local authority. */
    public static HandshakeCertificates serverCertificates(String... hosts) throws IOException {
        HeldCertificate.Builder leaf = new HeldCertificate.Builder().signedBy(authority());
        for (String host : hosts) {
            leaf.addSubjectAlternativeName(host);
        }
        return new HandshakeCertificates.Builder().heldCertificate(leaf.build()).build();
    }

    /** An https MockWebServer that answers for the hosts, already routed. */
    public static MockWebServer https(String... hosts) throws IOException {
        MockWebServer server = new MockWebServer();
        server.useHttps(serverCertificates(hosts).sslSocketFactory(), false);
        server.setProtocols(List.of(Protocol.HTTP_1_1));
        server.start(InetAddress.getLoopbackAddress(), 0);
        for (String host : hosts) {
            route(host, server.getPort());
        }
        return server;
    }

    /** Tunnels CONNECTs to host (any port) to localPort on this machine. */
    public static synchronized void route(String host, int localPort) throws IOException {
        authority();
        routes.put(host, localPort);
        if (proxy == null) {
            proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(HostProxy::acceptLoop, "standin-proxy");
            accept.setDaemon(true);
            accept.start();
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
    }

    private static void acceptLoop() {
        while (true) {
            try {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client), "standin-tunnel").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void tunnel(Socket client) {
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    client.close();
                    return;
                }
                head.write(b);
            }
            String[] request = head.toString(StandardCharsets.ISO_8859_1).split("\r\n")[0].split(" ");
            String host = request.length > 1 ? request[1].replaceAll(":\\d+$", "") : "";
            Integer port = "CONNECT".equals(request[0]) ? routes.get(host) : null;
            if (port == null) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                client.close();
                return;
            }
            Socket target = new Socket(InetAddress.getLoopbackAddress(), port);
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            Thread up = new Thread(() -> pump(in, target), "standin-up");
            up.start();
            pump(target.getInputStream(), client);
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private static void pump(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
        } catch (IOException ignored) {
            // the other side closed
        }
        try {
            to.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}

// Part of the stand-ins (stubs/server): HTTPS for the API stand-in. Some of the app's addresses are https://
// (the chat's phone binding, user info and contact matching, register, self stocks): this listens on port 443
// of the stand-in's address with ChatServer's self-signed key (which names every host of stubs/hosts) and
// hands each decrypted connection on to the API stand-in on port 80. The tests trust that key (AppTestRunner).
package stubserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public class HttpsFront {

    private static ServerSocket server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        final String address = ApiServer.address();
        SSLContext tls = ChatServer.tls12();
        try {
            server = tls.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName(address));
        } catch (BindException e) {
            return; // another class loader of this JVM already serves it
        }
        ((SSLServerSocket) server).setEnabledProtocols(new String[] {"TLSv1.2"});
        Thread accept = new Thread("https-front") {
            public void run() {
                while (true) {
                    try {
                        final Socket client = server.accept();
                        final Socket api = new Socket();
                        api.connect(new InetSocketAddress(address, 80));
                        pump(client.getInputStream(), api.getOutputStream(), api);
                        pump(api.getInputStream(), client.getOutputStream(), client);
                    } catch (IOException e) {
                        // a client that gave up during the handshake
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
    }

    /** The host's part: this JVM's https connections trust the stand-in's key, as a phone trusts the real server's. */
    public static void trustOnThisHost() throws Exception {
        KeyStore key = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(ChatServer.keyStore())) {
            key.load(in, "chatpass".toCharArray());
        }
        // SunJSSE by name: once Robolectric has put Conscrypt first, the default provider is Conscrypt
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trust.init(key);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // and clients that make their own context from the defaults (Apache's HttpClient)
        System.setProperty("javax.net.ssl.trustStore", ChatServer.keyStore().getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "chatpass");
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
    }

    /** Copies one direction until it ends, then ends the other side's output. */
    private static void pump(final InputStream in, final OutputStream out, final Socket to) {
        Thread t = new Thread("https-front-pump") {
            public void run() {
                byte[] buffer = new byte[8192];
                try {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                } catch (IOException e) {
                    // the other side closed
                } finally {
                    try {
                        to.close();
                    } catch (IOException e) {
                        // closed already
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }
}

// Part of the stand-ins (stubs/server): the chat server, Apache Vysper 0.7 (a real XMPP server) embedded in
// the test JVM beside the API stand-in, started once per JVM on the address stubs/hosts gives (port 61205).
// Its XMPP domain is that address; the accounts are the stand-in's users (user = uuid, password = token);
// STARTTLS uses a self-signed key made with the JDK's keytool; groups live on conference.<domain>;
// the app's own IQ (jabber:iq:chbapi) is answered by ChatApi.
package stubserver;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.DefaultWriteRequest;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.StanzaWriteInfo;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.xml.fragment.Attribute;
import org.apache.vysper.storage.OpenStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.UserAuthorization;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.MUCModule;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.model.Conference;
import org.apache.vysper.xmpp.modules.extension.xep0119_xmppping.XmppPingModule;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.modules.roster.persistence.MemoryRosterManager;
import org.apache.vysper.xmpp.cryptography.TLSContextFactory;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Map;

public class ChatServer {

    public static final int PORT = 61205;
    /** The multi-user chat service, conference.<domain>. */
    public static final String MUC = "conference";
    /** Each stanza the clients sent, as Vysper writes it (e.g. "iq.id='x'.type='get'.ping.xmlns='urn:xmpp:ping'"), for tests. */
    public static final List<String> STANZAS = new CopyOnWriteArrayList<String>();
    private static XMPPServer server;
    private static LocalEndpoint endpoint;
    static String domain;
    static Conference conference;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        domain = ApiServer.address();
        OpenStorageProviderRegistry storage = new OpenStorageProviderRegistry();
        storage.add(new Accounts());
        storage.add(new MemoryRosterManager());
        storage.add(new MemoryOfflineStorageProvider());
        XMPPServer xmpp = new XMPPServer(domain);
        xmpp.setStorageProviderRegistry(storage);
        xmpp.setTLSCertificateInfo(keyStore(), "chatpass");
        endpoint = new LocalEndpoint(domain, PORT);
        xmpp.addEndpoint(endpoint);
        try {
            xmpp.start();
        } catch (BindException e) {
            return; // another class loader of this JVM already serves it
        }
        ((DefaultServerRuntimeContext) xmpp.getServerRuntimeContext()).setTlsContextFactory(new TLSContextFactory() {
            public SSLContext getSSLContext() throws GeneralSecurityException, IOException {
                return tls12();
            }
        });
        conference = new Conference("群聊");
        xmpp.addModule(new XmppPingModule());
        xmpp.addModule(new MUCModule(MUC, conference));
        xmpp.addModule(new ChatApi());
        server = xmpp;
    }

    /** Cuts the connections of a user as a lost network does (no closing of the stream). */
    public static void drop(String uuid) {
        for (IoSession session : endpoint.acceptor.getManagedSessions().values()) {
            Object vysper = session.getAttribute("vysperSession");
            if (vysper instanceof SessionContext && ((SessionContext) vysper).getInitiatingEntity() != null
                    && uuid.equals(((SessionContext) vysper).getInitiatingEntity().getNode())) {
                session.close(true);
            }
        }
    }

    /**
     * The server's TLS: the JDK's, with the self-signed key, and TLS 1.2 at most, for MINA 2.0.2 (under Vysper)
     * predates TLS 1.3 and drops the data a TLS 1.3 client sends along with the end of its handshake.
     */
    static SSLContext tls12() throws GeneralSecurityException, IOException {
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStore())) {
            keys.load(in, "chatpass".toCharArray());
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, "chatpass".toCharArray());
        final SSLContext jdk = SSLContext.getInstance("TLS", "SunJSSE");
        jdk.init(kmf.getKeyManagers(), null, null);
        return new SSLContext(new SSLContextSpi() {
            protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) {
            }

            protected SSLSocketFactory engineGetSocketFactory() {
                return jdk.getSocketFactory();
            }

            protected SSLServerSocketFactory engineGetServerSocketFactory() {
                return jdk.getServerSocketFactory();
            }

            protected SSLEngine engineCreateSSLEngine() {
                return tls12(jdk.createSSLEngine());
            }

            protected SSLEngine engineCreateSSLEngine(String host, int port) {
                return tls12(jdk.createSSLEngine(host, port));
            }

            protected SSLSessionContext engineGetServerSessionContext() {
                return jdk.getServerSessionContext();
            }

            protected SSLSessionContext engineGetClientSessionContext() {
                return jdk.getClientSessionContext();
            }

            private SSLEngine tls12(SSLEngine engine) {
                engine.setEnabledProtocols(new String[] {"TLSv1.2"});
                return engine;
            }
        }, jdk.getProvider(), "TLSv1.2") {
        };
    }

    /**
     * A self-signed key for STARTTLS and for the stand-in's HTTPS (HttpsFront), naming the address and every
     * host of stubs/hosts, made once under target/.
     */
    public static File keyStore() throws IOException, InterruptedException {
        String domain = ApiServer.address();
        File jks = new File("target/stand-in-" + domain + ".jks");
        if (!jks.isFile()) {
            StringBuilder names = new StringBuilder("SAN=ip:" + domain);
            for (String line : java.nio.file.Files.readAllLines(new File("stubs/hosts").toPath())) {
                if (line.split(" ").length > 1) {
                    names.append(",dns:").append(line.split(" ")[1]);
                }
            }
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-keystore", jks.getPath(), "-storetype", "JKS", "-storepass", "chatpass",
                    "-keypass", "chatpass", "-alias", "xmpp", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=" + domain, "-ext", names.toString())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        return jks;
    }

    /** The accounts: each user of the stand-in, user name = uuid, password = token. */
    static class Accounts implements UserAuthorization, AccountManagement {

        static Map<String, String> user(String uuid) throws IOException {
            return Data.find(Users.all(), "uuid", uuid);
        }

        public boolean verifyCredentials(Entity jid, String password, Object credentials) {
            return verifyCredentials(jid.getNode(), password, credentials);
        }

        public boolean verifyCredentials(String username, String password, Object credentials) {
            try {
                Map<String, String> user = user(username.contains("@")
                        ? username.substring(0, username.indexOf('@')) : username);
                return user != null && user.get("token").equals(password);
            } catch (IOException e) {
                return false;
            }
        }

        public void addUser(Entity jid, String password) {
            throw new UnsupportedOperationException("accounts are the stand-in's users");
        }

        public void changePassword(Entity jid, String password) {
            throw new UnsupportedOperationException("accounts are the stand-in's users");
        }

        public boolean verifyAccountExists(Entity jid) {
            try {
                return jid.getDomain().equals(domain) && user(jid.getNode()) != null;
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * Vysper 0.7 parses no JID with an '@' in its resource, as in the room nicknames the app uses (its bare
     * JID, room@conference.x/u1001@x): on the way in such an '@' becomes "%40", on the way out back again.
     */
    static class NickFilter extends IoFilterAdapter {

        @Override
        public void messageReceived(NextFilter next, IoSession session, Object message) throws Exception {
            if (message instanceof Stanza) {
                STANZAS.add(message.toString());
            }
            next.messageReceived(session, message instanceof Stanza ? rewrite((Stanza) message, "@", "%40") : message);
        }

        @Override
        public void filterWrite(NextFilter next, IoSession session, WriteRequest request) throws Exception {
            Object message = request.getMessage();
            if (message instanceof StanzaWriteInfo) {
                StanzaWriteInfo info = (StanzaWriteInfo) message;
                if (info.isWriteProlog() && !"stream".equals(info.getStanza().getName())) {
                    // now and then Vysper 0.7 writes a stanza after the stream's opening as if it opened the stream
                    // (XML declaration, no end tag; its flag for that is a plain field that more than one thread
                    // uses): only the stream's opening is written so
                    info = new StanzaWriteInfo(info.getStanza(), false);
                    request = new DefaultWriteRequest(info, request.getFuture(), request.getDestination());
                }
                if (!info.isWriteProlog() && info.isWriteOpeningElement() && info.isWriteContent()
                        && info.isWriteClosingElement()) {
                    Stanza stanza = rewrite(info.getStanza(), "%40", "@");
                    if (stanza != info.getStanza()) {
                        request = new DefaultWriteRequest(new StanzaWriteInfo(stanza, false), request.getFuture(),
                                request.getDestination());
                    }
                }
            }
            next.filterWrite(session, request);
        }

        /** The stanza with from and to rewritten in their resource part, or the same stanza. */
        private static Stanza rewrite(Stanza stanza, String from, String to) {
            List<Attribute> replaced = new ArrayList<Attribute>();
            for (String name : new String[] {"from", "to"}) {
                String jid = stanza.getAttributeValue(name);
                int slash = jid == null ? -1 : jid.indexOf('/');
                if (slash >= 0 && jid.indexOf(from, slash) > 0) {
                    replaced.add(new Attribute(name, jid.substring(0, slash) + jid.substring(slash).replace(from, to)));
                }
            }
            return replaced.isEmpty() ? stanza : StanzaBuilder.createClone(stanza, true, replaced).build();
        }
    }

    /** Vysper's TCP endpoint, bound to one address (parallel copies use 127.0.0.N). */
    static class LocalEndpoint implements Endpoint {
        private final String address;
        private final int port;
        private ServerRuntimeContext context;
        private NioSocketAcceptor acceptor;

        LocalEndpoint(String address, int port) {
            this.address = address;
            this.port = port;
        }

        public void setServerRuntimeContext(ServerRuntimeContext context) {
            this.context = context;
        }

        public void start() throws IOException {
            acceptor = new NioSocketAcceptor();
            DefaultIoFilterChainBuilder filters = new DefaultIoFilterChainBuilder();
            filters.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
            filters.addLast("nicks", new NickFilter());
            acceptor.setFilterChainBuilder(filters);
            XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter();
            handler.setServerRuntimeContext(context);
            acceptor.setHandler(handler);
            acceptor.setReuseAddress(true);
            acceptor.bind(new InetSocketAddress(address, port));
        }

        public void stop() {
            acceptor.unbind();
            acceptor.dispose();
        }
    }
}

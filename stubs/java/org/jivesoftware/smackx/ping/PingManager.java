// Stand-in for Smack 3.4's XEP-0199 PingManager (absent from Smack 3.2.1): answers the pings that
// reach this connection with a result IQ (ignoring pings that come closer together than the
// minimum interval).
package org.jivesoftware.smackx.ping;

import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.ping.packet.Ping;

public class PingManager {

    private static final Map<Connection, PingManager> instances = new WeakHashMap<Connection, PingManager>();

    private final Connection connection;
    /** Incoming pings closer together than this (ms) get no answer. */
    private volatile long pingMinDelta = 100;
    /** When the last incoming ping was received. */
    private long lastPingStamp = 0;

    private PingManager(Connection connection) {
        this.connection = connection;
        // Smack's manager also advertises urn:xmpp:ping and pings the server periodically; this
        // stub does neither.
        connection.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                long now = System.currentTimeMillis();
                long delta = now - lastPingStamp;
                lastPingStamp = now;
                if (pingMinDelta > 0 && delta < pingMinDelta) {
                    return;
                }
                PingManager.this.connection.sendPacket(IQ.createResultIQ((IQ) packet));
            }
        }, new AndFilter(new PacketTypeFilter(Ping.class), new IQTypeFilter(IQ.Type.GET)));
    }

    public static synchronized PingManager getInstanceFor(Connection connection) {
        PingManager pingManager = instances.get(connection);
        if (pingManager == null) {
            pingManager = new PingManager(connection);
            instances.put(connection, pingManager);
        }
        return pingManager;
    }

    public void setPingMinimumInterval(long ms) {
        pingMinDelta = ms;
    }
}

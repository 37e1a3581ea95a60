// Stand-in for Smack 3.4's XEP-0280 CarbonManager (absent from Smack 3.2.1): turns message carbons
// on or off for this connection with an IQ set <enable/> or <disable/> in urn:xmpp:carbons:2.
package org.jivesoftware.smackx.carbons;

import java.util.Map;
import java.util.WeakHashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.IQ;

public class CarbonManager {

    private static final Map<Connection, CarbonManager> instances = new WeakHashMap<Connection, CarbonManager>();

    private final Connection connection;

    private CarbonManager(Connection connection) {
        this.connection = connection;
    }

    public static synchronized CarbonManager getInstanceFor(Connection connection) {
        CarbonManager carbonManager = instances.get(connection);
        if (carbonManager == null) {
            carbonManager = new CarbonManager(connection);
            instances.put(connection, carbonManager);
        }
        return carbonManager;
    }

    /**
     * Sends the enable (or disable) request without waiting for the server's answer.
     */
    public void sendCarbonsEnabled(final boolean newState) {
        IQ setIQ = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<" + (newState ? "enable" : "disable") + " xmlns='" + Carbon.NAMESPACE + "'/>";
            }
        };
        setIQ.setType(IQ.Type.SET);
        // Smack records the new state on a result; this stub keeps none.
        connection.sendPacket(setIQ);
    }
}

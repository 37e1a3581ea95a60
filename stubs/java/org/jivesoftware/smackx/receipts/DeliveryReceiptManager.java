// Stand-in for Smack 3.4's XEP-0184 DeliveryReceiptManager (absent from Smack 3.2.1): tells the
// listeners of each receipt that arrives, and, when auto receipts are on, answers each incoming
// receipt request with a <received/> message for that message's id.
package org.jivesoftware.smackx.receipts;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.ServiceDiscoveryManager;

/**
 * Unlike Smack 3.4's manager, this stub has no disableAutoReceipts, removeReceiptReceivedListener
 * or static addDeliveryReceiptRequest, so auto receipts stay on once enabled and listeners are
 * never removed.
 */
public class DeliveryReceiptManager implements PacketListener {

    private static final Map<Connection, DeliveryReceiptManager> instances = new WeakHashMap<Connection, DeliveryReceiptManager>();

    private final Connection connection;
    private volatile boolean autoReceiptsEnabled = false;
    private final Set<ReceiptReceivedListener> receiptReceivedListeners = new CopyOnWriteArraySet<ReceiptReceivedListener>();

    private DeliveryReceiptManager(Connection connection) {
        this.connection = connection;
        ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(connection);
        if (sdm != null) {
            sdm.addFeature(DeliveryReceipt.NAMESPACE);
        }
        // Both <received/> and <request/> are in this namespace.
        connection.addPacketListener(this, new PacketExtensionFilter(DeliveryReceipt.NAMESPACE));
    }

    public static synchronized DeliveryReceiptManager getInstanceFor(Connection connection) {
        DeliveryReceiptManager manager = instances.get(connection);
        if (manager == null) {
            manager = new DeliveryReceiptManager(connection);
            instances.put(connection, manager);
        }
        return manager;
    }

    public void processPacket(Packet packet) {
        DeliveryReceipt receipt = (DeliveryReceipt) packet.getExtension(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE);
        if (receipt != null) {
            for (ReceiptReceivedListener listener : receiptReceivedListeners) {
                listener.onReceiptReceived(packet.getFrom(), packet.getTo(), receipt.getId());
            }
        }
        if (autoReceiptsEnabled
                && packet.getExtension(DeliveryReceiptRequest.ELEMENT, DeliveryReceipt.NAMESPACE) != null) {
            Message ack = new Message(packet.getFrom(), Message.Type.normal);
            ack.addExtension(new DeliveryReceipt(packet.getPacketID()));
            connection.sendPacket(ack);
        }
    }

    /** Answer every incoming receipt request from now on. */
    public void enableAutoReceipts() {
        autoReceiptsEnabled = true;
    }

    public void addReceiptReceivedListener(ReceiptReceivedListener listener) {
        receiptReceivedListeners.add(listener);
    }
}

// Stand-in for Smack 3.4's XEP-0184 ReceiptReceivedListener (absent from Smack 3.2.1).
package org.jivesoftware.smackx.receipts;

public interface ReceiptReceivedListener {

    /**
     * A receipt for the message with id receiptId arrived from fromJid.
     */
    void onReceiptReceived(String fromJid, String toJid, String receiptId);
}

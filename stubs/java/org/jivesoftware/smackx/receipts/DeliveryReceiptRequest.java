// Stand-in for Smack 3.4's XEP-0184 DeliveryReceiptRequest (absent from Smack 3.2.1):
// <request xmlns='urn:xmpp:receipts'/>, asking the recipient for a receipt.
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class DeliveryReceiptRequest implements PacketExtension {

    public static final String ELEMENT = "request";

    public String getElementName() {
        return ELEMENT;
    }

    public String getNamespace() {
        return DeliveryReceipt.NAMESPACE;
    }

    public String toXML() {
        return "<request xmlns='" + DeliveryReceipt.NAMESPACE + "'/>";
    }

    public static class Provider implements PacketExtensionProvider {

        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            // The request element is empty.
            return new DeliveryReceiptRequest();
        }
    }
}

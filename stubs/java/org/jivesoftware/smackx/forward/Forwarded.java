// Stand-in for Smack 3.4's XEP-0297 Forwarded (absent from Smack 3.2.1):
// <forwarded xmlns='urn:xmpp:forward:0'> holding an optional <delay/> and the forwarded message.
package org.jivesoftware.smackx.forward;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Unlike Smack 3.4's Forwarded, this stub has no getForwardedPacket or getDelayInfo, so the
 * wrapped message is reachable only through toXML.
 */
public class Forwarded implements PacketExtension {

    public static final String NAMESPACE = "urn:xmpp:forward:0";
    public static final String ELEMENT_NAME = "forwarded";

    private final PacketExtension delay;
    private final Packet forwardedPacket;

    public Forwarded(PacketExtension delay, Packet forwardedPacket) {
        this.delay = delay;
        this.forwardedPacket = forwardedPacket;
    }

    public String getElementName() {
        return ELEMENT_NAME;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT_NAME).append(" xmlns='").append(NAMESPACE).append("'>");
        if (delay != null) {
            buf.append(delay.toXML());
        }
        buf.append(forwardedPacket.toXML());
        buf.append("</").append(ELEMENT_NAME).append(">");
        return buf.toString();
    }

    public static class Provider implements PacketExtensionProvider {

        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            PacketExtension delay = null;
            Packet packet = null;
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("delay")) {
                        // Smack 3.4 parses this as a DelayInfo; here the type is whatever
                        // PacketParserUtils builds for the namespace.
                        delay = PacketParserUtils.parsePacketExtension(parser.getName(), parser.getNamespace(), parser);
                    } else if (parser.getName().equals("message")) {
                        packet = PacketParserUtils.parseMessage(parser);
                    } else {
                        throw new Exception("Unsupported forwarded packet type: " + parser.getName());
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(ELEMENT_NAME)) {
                    done = true;
                }
            }
            if (packet == null) {
                throw new Exception("forwarded extension must contain a packet");
            }
            return new Forwarded(delay, packet);
        }
    }
}

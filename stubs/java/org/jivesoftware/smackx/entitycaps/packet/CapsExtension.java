// Stand-in for Smack 3.4's XEP-0115 CapsExtension (absent from Smack 3.2.1):
// <c xmlns='http://jabber.org/protocol/caps' hash='...' node='...' ver='...'/>.
package org.jivesoftware.smackx.entitycaps.packet;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Unlike Smack 3.4's CapsExtension, this stub lacks getHash, getNode and getVer; attributes come
 * back only through toXML.
 */
public class CapsExtension implements PacketExtension {

    public static final String NAMESPACE = "http://jabber.org/protocol/caps";

    private final String node;
    private final String ver;
    private final String hash;

    public CapsExtension(String node, String ver, String hash) {
        this.node = node;
        this.ver = ver;
        this.hash = hash;
    }

    public String getElementName() {
        return "c";
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<c xmlns='" + NAMESPACE + "'");
        if (hash != null) {
            buf.append(" hash='").append(hash).append("'");
        }
        if (node != null) {
            buf.append(" node='").append(node).append("'");
        }
        if (ver != null) {
            buf.append(" ver='").append(ver).append("'");
        }
        return buf.append("/>").toString();
    }
}

// Stand-in for Smack 3.4's XEP-0115 CapsExtensionProvider (absent from Smack 3.2.1): parses the
// <c xmlns='http://jabber.org/protocol/caps' hash node ver/> element of a presence.
package org.jivesoftware.smackx.entitycaps.provider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.entitycaps.packet.CapsExtension;
import org.xmlpull.v1.XmlPullParser;

public class CapsExtensionProvider implements PacketExtensionProvider {

    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        String hash = parser.getAttributeValue("", "hash");
        String node = parser.getAttributeValue("", "node");
        String ver = parser.getAttributeValue("", "ver");
        // Skips to the end of <c>; legacy caps (no hash) are kept too.
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
        }
        // A missing hash, node or ver passes here; Smack would throw.
        return new CapsExtension(node, ver, hash);
    }
}

// Stand-in for Smack 3.4's XEP-0280 Carbon (absent from Smack 3.2.1): a <received/> or <sent/>
// copy in urn:xmpp:carbons:2 wrapping a <forwarded xmlns='urn:xmpp:forward:0'> message.
package org.jivesoftware.smackx.carbons;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.forward.Forwarded;
import org.xmlpull.v1.XmlPullParser;

/**
 * Unlike Smack 3.4's Carbon, this stub has no getDirection or getForwarded, so a parsed carbon's
 * direction and wrapped message can be read back only through toXML.
 */
public class Carbon implements PacketExtension {

    public static final String NAMESPACE = "urn:xmpp:carbons:2";

    private final Direction dir;
    private final Forwarded fwd;

    public Carbon(Direction dir, Forwarded fwd) {
        this.dir = dir;
        this.fwd = fwd;
    }

    public String getElementName() {
        return dir.toString();
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public String toXML() {
        return "<" + getElementName() + " xmlns='" + NAMESPACE + "'>" + fwd.toXML() + "</" + getElementName() + ">";
    }

    public enum Direction {
        received,
        sent
    }

    public static class Provider implements PacketExtensionProvider {

        public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
            Direction dir = Direction.valueOf(parser.getName());
            Forwarded fwd = null;
            boolean done = false;
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals(Forwarded.ELEMENT_NAME)) {
                    fwd = (Forwarded) new Forwarded.Provider().parseExtension(parser);
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(dir.toString())) {
                    done = true;
                }
            }
            if (fwd == null) {
                throw new Exception("sent/received must contain exactly one <forwarded> tag");
            }
            return new Carbon(dir, fwd);
        }
    }
}

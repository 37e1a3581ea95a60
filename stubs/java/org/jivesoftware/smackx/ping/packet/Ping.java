// Stand-in for Smack 3.4's XEP-0199 Ping IQ (absent from Smack 3.2.1): <ping xmlns='urn:xmpp:ping'/>.
package org.jivesoftware.smackx.ping.packet;

import org.jivesoftware.smack.packet.IQ;

public class Ping extends IQ {

    public Ping() {
    }

    @Override
    public String getChildElementXML() {
        return "<ping xmlns='urn:xmpp:ping'/>";
    }
}

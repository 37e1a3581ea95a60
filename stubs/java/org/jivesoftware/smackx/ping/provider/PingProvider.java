// Stand-in for Smack 3.4's XEP-0199 PingProvider (absent from Smack 3.2.1): parses an incoming
// <ping xmlns='urn:xmpp:ping'/> IQ (id, from, to and type are set by Smack's IQ parser).
package org.jivesoftware.smackx.ping.provider;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.xmlpull.v1.XmlPullParser;

public class PingProvider implements IQProvider {

    public IQ parseIQ(XmlPullParser parser) throws Exception {
        // The ping element is empty.
        return new Ping();
    }
}

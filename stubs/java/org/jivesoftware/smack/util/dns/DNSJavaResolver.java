// Stand-in for Smack 3.4's DNSJavaResolver (absent from Smack 3.2.1): only the type and its
// getInstance() that the app names. The connection is made to an explicit host and port, so no
// SRV lookup is done.
package org.jivesoftware.smack.util.dns;

public class DNSJavaResolver {

    private static final DNSJavaResolver instance = new DNSJavaResolver();

    private DNSJavaResolver() {
    }

    public static DNSJavaResolver getInstance() {
        return instance;
    }
}

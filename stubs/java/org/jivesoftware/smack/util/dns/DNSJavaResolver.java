// Stand-in for Smack 3.4's DNSJavaResolver (absent from Smack 3.2.1): only the type that the app
// imports; its one use is a commented-out line, as the connection is made to an explicit host and
// port, so no SRV lookup is done.
package org.jivesoftware.smack.util.dns;

/**
 * Unlike Smack's class, this one has no getInstance and does no SRV lookup.
 */
public class DNSJavaResolver {
}

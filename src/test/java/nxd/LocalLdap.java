package nxd;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Starts the stand-in LDAP server once for the test run: the UnboundID in-memory directory server
 * on 127.0.0.1:389, loaded with stubs/ldap/directory.ldif, no schema checks.
 */
public class LocalLdap {

    /**
     * One server per JVM, created lazily by start().
     */
    private static InMemoryDirectoryServer server;

    /**
     * Synchronized so concurrent tests cannot try to bind a second server to port 389.
     */
    public static synchronized InMemoryDirectoryServer start() throws Exception {
        if (server == null) {
            InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=corp,dc=test", "dc=example,dc=test");
            // Without a schema, entries may use object classes such as user and group that the
            // default schema lacks.
            cfg.setSchema(null);
            cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 389, null));
            server = new InMemoryDirectoryServer(cfg);
            // true clears any existing entries before the import.
            server.importFromLDIF(true, "stubs/ldap/directory.ldif");
            server.startListening();
        }
        return server;
    }

    /**
     * AD-shape users are named by cn and OpenLDAP-shape users by uid; dn("ou=x", true, "amy")
     * gives "cn=amy,ou=x".
     */
    public static String dn(String base, boolean ad, String name) {
        return (ad ? "cn=" : "uid=") + name + "," + base;
    }

    // Adds ou=<ou> in the AD-shape (ad) or OpenLDAP-shape directory with users (password <name>pw)
    // and groups given as "name:user,user"; returns the ou's DN.
    public static String tree(boolean ad, String ou, String[] users, String... groups) throws Exception {
        String base = "ou=" + ou + (ad ? ",dc=corp,dc=test" : ",dc=example,dc=test");
        // Adding an ou that already exists throws, so every call needs an unused ou name.
        start().add("dn: " + base, "objectClass: organizationalUnit", "ou: " + ou);
        for (String u : users) {
            start().add("dn: " + dn(base, ad, u), "objectClass: " + (ad ? "user" : "inetOrgPerson"),
                    (ad ? "sAMAccountName: " : "uid: ") + u, "userPassword: " + u + "pw");
        }
        for (String g : groups) {
            // Each group spec needs a colon followed by at least one member name.
            String[] a = g.split(":");
            start().add("dn: cn=" + a[0] + "," + base, "objectClass: " + (ad ? "group" : "groupOfNames"), "cn: " + a[0]);
            for (String m : a[1].split(",")) {
                // One modify per member, each pointing at that user's DN inside this ou.
                start().modify("dn: cn=" + a[0] + "," + base, "changetype: modify", "add: member", "member: " + dn(base, ad, m));
            }
        }
        return base;
    }
}

package nxd.dao;

import static nxd.dao.LdapDaoTest.count;
import static nxd.dao.LdapDaoTest.source;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import app.Config;
import app.DbHelper;
import nxd.LocalLdap;
import nxd.app.LdapUpdater;
import nxd.cache.Cache;
import nxd.lib.Database;

class LdapUpdaterTest {

    /**
     * Counts relations of one source by user name and group name.
     */
    static final String RELS = "select count(*) from user_grp r, user u, grp g where r.user_id = u.id and r.grp_id = g.id"
            + " and r.ldap_id = ? and u.name = ? and g.name = ?";

    @Test
    void update() throws Exception {
        InMemoryDirectoryServer ldap = LocalLdap.start();
        String t = "y" + System.nanoTime(), a = t + "a", b = t + "b", c = t + "c", g1 = t + "g1", g2 = t + "g2";
        // Groups are given as "name:member,member". The group name with a space and the group z
        // exist only to be excluded below.
        String base = LocalLdap.tree(false, t, new String[]{a, b, t + "x"}, g1 + ":" + a + "," + b, g2 + ":" + b,
                "Temp " + t + ":" + a, t + "z:" + a);
        // Exclusions: a bracketed user name, a quoted group name that holds a space, and a bare
        // group name. That leaves users a, b and groups g1, g2, with relations g1-a, g1-b, g2-b,
        // which is 3.
        int id = source(base, t, "[" + t + "x] \"Temp " + t + "\" " + t + "z");
        LdapUpdater u = new LdapUpdater();
        String r = u.update(id);
        assertTrue(r.startsWith("Added user = 2, Deleted user = 0, Added group = 2, Deleted group = 0, Added relation = 3"), r);
        assertEquals(0, count("select count(*) from user where name = ?", t + "x"));
        assertEquals(0, count("select count(*) from grp where name like ?", "%" + t + "z"));
        assertEquals(1, count(RELS, id, b, g2));
        // A second run against an unchanged directory must change nothing.
        r = u.update(id);
        assertTrue(r.startsWith("Added user = 0, Deleted user = 0, Added group = 0, Deleted group = 0, Added relation = 0"), r);

        ldap.delete(LocalLdap.dn(base, false, b));
        ldap.delete("cn=" + g2 + "," + base);
        ldap.add("dn: " + LocalLdap.dn(base, false, c), "objectClass: inetOrgPerson", "uid: " + c);
        ldap.modify("dn: cn=" + g1 + "," + base, "changetype: modify", "add: member", "member: " + LocalLdap.dn(base, false, c));
        // b and g2 are gone and c joins g1: one user added, one deleted, one group deleted, one
        // relation added. g1 then holds a and c, which is 2 relations.
        r = u.update(id);
        assertTrue(r.startsWith("Added user = 1, Deleted user = 1, Added group = 0, Deleted group = 1, Added relation = 1"), r);
        assertEquals(2, count("select count(*) from user_grp where ldap_id = ?", id));
        assertEquals(1, count(RELS, id, c, g1));

        // a directory that gives no user changes nothing
        String empty = LocalLdap.tree(false, t + "e", new String[0]);
        try (Database db = DbHelper.getInstance().getDbConfig()) {
            db.update("update ldap set basedn = ? where id = ?", empty, id);
        }
        long open = ldapConnections();
        // A base with no users returns null and must not delete the users already imported.
        assertNull(u.update(id));
        assertEquals(2, count("select count(*) from user where ldap_id = ?", id));
        // Closed sockets may stay ESTABLISHED briefly; wait up to one second before comparing.
        for (int i = 0; i < 10 && ldapConnections() > open; i++) Thread.sleep(100);
        assertEquals(open, ldapConnections());
    }

    @Test
    void mainAndRun() throws Exception {
        String t = "m" + System.nanoTime();
        int id = source(LocalLdap.tree(false, t, new String[]{t + "m"}), t, "");
        LdapUpdater.main(new String[0]);
        assertEquals(1, count("select count(*) from user where ldap_id = ?", id));

        // run() imports a source when the configuration version reaches its period
        int id2 = source(LocalLdap.tree(false, t + "r", new String[]{t + "r"}), t + "r", "");
        // The period is three versions ahead, so the source is not due at first. The 2.5 second
        // check proves nothing is imported before the version moves.
        int period = Config.getVersion() + 3;
        try (Database db = DbHelper.getInstance().getDbConfig()) {
            db.update("update ldap set period = ? where id = ?", period, id2);
            LdapUpdater thread = new LdapUpdater();
            thread.setDaemon(true);
            thread.start();
            Thread.sleep(2500);
            assertEquals(0, count("select count(*) from user where ldap_id = ?", id2));
            for (int i = 0; i < 50 && count("select count(*) from user where ldap_id = ?", id2) == 0; i++) {
                // Clearing the cache is what moves the configuration version on; stop once it is a
                // multiple of period so the import can happen.
                if (Config.getVersion() % period != 0) Cache.getInstance().clear("test");
                Thread.sleep(200);
            }
            assertEquals(1, count("select count(*) from user where ldap_id = ?", id2));
            // The period is set back to 0 while the daemon thread keeps running.
            db.update("update ldap set period = 0 where id = ?", id2);
        }
    }

    // Established client connections to the LDAP stand-in (port 389 is 0185 in /proc/net/tcp).
    static long ldapConnections() throws Exception {
        long n = 0;
        for (String f : new String[]{"/proc/net/tcp", "/proc/net/tcp6"}) {
            for (String line : java.nio.file.Files.readAllLines(java.nio.file.Path.of(f))) {
                // In these files the third field is the remote address as hex ip:port and the
                // fourth is the state, where 01 is ESTABLISHED. The header line never matches.
                String[] a = line.trim().split("\\s+");
                if (a[2].endsWith(":0185") && a[3].equals("01")) n++;
            }
        }
        return n;
    }
}

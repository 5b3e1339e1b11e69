package nxd.dao;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import app.DbHelper;
import nxd.LocalLdap;
import nxd.data.LdapData;
import nxd.lib.Database;

class LdapDaoTest {

    static int count(String sql, Object... params) {
        try (Database db = DbHelper.getInstance().getDbConfig()) {
            return db.queryInt(sql, params);
        }
    }

    /**
     * ad picks an Active Directory style admin DN and ldap_type 1; otherwise an OpenLDAP style DN
     * and type 2.
     */
    static LdapData data(boolean ad, String base, String domain) {
        LdapData d = new LdapData();
        d.host = "127.0.0.1";
        d.admin = ad ? "cn=Administrator,cn=Users,dc=corp,dc=test" : "cn=admin,dc=example,dc=test";
        d.passwd = "adminpw";
        d.basedn = base;
        d.domain = domain;
        d.ldap_type = ad ? 1 : 2;
        d.dns_ip = "127.0.0.1";
        return d;
    }

    // An OpenLDAP-shape source on base, with exclude_keyword; returns its id.
    static int source(String base, String domain, String exclude) {
        LdapDao dao = new LdapDao();
        assertTrue(dao.insert(data(false, base, domain)));
        // insert does not return the id, so the new row is found by its domain, which each test
        // makes unique.
        LdapData s = dao.select_list().stream().filter(x -> x.domain.equals(domain)).findFirst().get();
        s.exclude_keyword = exclude;
        assertTrue(dao.update(s));
        return s.id;
    }

    @Test
    void sources() throws Exception {
        // The nanoTime suffix keeps directory and database names apart across runs that share one
        // database.
        String t = "s" + System.nanoTime();
        String base = LocalLdap.tree(false, t, new String[]{t + "u"}, t + "g:" + t + "u");
        LdapDao dao = new LdapDao();
        LdapData d = data(false, base, t);
        // A three-part address must be refused by insert.
        d.host = "10.0.0";
        assertFalse(dao.insert(d));
        LdapData s = dao.select_one(source(base, t, ""));
        assertEquals(base, s.basedn);
        dao.test(s.id);
        String r = dao.import_ldap(s.id);
        assertTrue(r.startsWith("Added user = 1, Deleted user = 0, Added group = 1, Deleted group = 0, Added relation = 1"), r);
        assertEquals(1, count("select count(*) from user_grp where ldap_id = ?", s.id));

        // With a wrong password, binding fails with LDAP result code 49 (invalid credentials);
        // import_ldap then returns null instead of a summary.
        s.passwd = "wrong";
        s.period = 7;
        s.follow_referral = true;
        assertTrue(dao.update(s));
        s = dao.select_one(s.id);
        assertEquals(7, s.period);
        assertTrue(s.follow_referral);
        int id = s.id;
        Exception e = assertThrows(Exception.class, () -> dao.test(id));
        assertTrue(e.getMessage().contains("error code 49"), e.getMessage());
        assertNull(dao.import_ldap(id));

        assertTrue(dao.delete(id));
        assertNull(dao.select_one(id));
        // Deleting a source also removes the users and groups it imported.
        assertEquals(0, count("select count(*) from user where ldap_id = ?", id));
        assertEquals(0, count("select count(*) from grp where ldap_id = ?", id));
    }

    @Test
    void adSources() throws Exception {
        String t = "a" + System.nanoTime();
        String base = LocalLdap.tree(true, t, new String[]{t + "u", t + "v"}, t + "g:" + t + "u," + t + "v");
        // A computer entry also has objectClass user; the import below still counts two users, so
        // computer accounts are not imported as users.
        LocalLdap.start().add("dn: cn=pc" + t + "," + base, "objectClass: user", "objectClass: computer",
                "sAMAccountName: pc" + t + "$");
        AdapDao dao = new AdapDao();
        LdapData d = data(true, base, t);
        // A DNS address that is not an IP makes insert fail.
        d.dns_ip = "dns";
        assertFalse(dao.insert(d));
        d.dns_ip = "127.0.0.1";
        assertTrue(dao.insert(d));
        LdapData s = dao.select_list().stream().filter(x -> x.domain.equals(t)).findFirst().get();
        dao.test(s.id);
        String r = dao.import_ldap(s.id);
        assertTrue(r.startsWith("Added user = 2, Deleted user = 0, Added group = 1, Deleted group = 0, Added relation = 2"), r);
        // Users are stored by account name, with their full DN in ldap_dn.
        assertEquals(1, count("select count(*) from user where name = ? and ldap_dn = ?", t + "v", "cn=" + t + "v," + base));
        assertTrue(dao.delete(s.id));
    }
}

package nxd.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

import app.AppPaths;
import nxd.LocalNamed;
import nxd.data.*;

class SettingsDaoTest {

    @Test
    void adminAccount() {
        AdminDao dao = new AdminDao();
        AdminData d = dao.select_one();
        // The test expects the admin password "admin" on entry and puts it back at the end.
        assertTrue(dao.is_admin_pw("admin"));
        String name = d.name;
        d.name = "chief_3";
        assertTrue(dao.update(d));
        assertEquals("chief_3", dao.select_one().name);
        d.name = "bad name";
        // A name with a space and the password "abc" are both refused.
        assertFalse(dao.update(d));
        assertFalse(dao.update_admin_pw("abc"));
        assertTrue(dao.update_admin_pw("secret3"));
        assertTrue(dao.is_admin_pw("secret3"));
        assertFalse(dao.is_admin_pw("admin"));
        assertTrue(dao.update_client_pw("client3"));
        assertEquals("client3", dao.select_one().client_pw);
        d.name = name;
        assertTrue(dao.update(d) && dao.update_admin_pw("admin"));
    }

    @Test
    void allowedIps() {
        AllowedIpDao dao = new AllowedIpDao();
        AllowedIpData old = dao.select_one();
        AllowedIpData d = dao.select_one();
        d.gui_allowed = " 10.3.  192.168.3.7 ";
        d.dns_blocked = "10.9.9.9";
        assertTrue(dao.update(d));
        assertEquals("10.3.  192.168.3.7", dao.select_one().gui_allowed);
        assertEquals("10.9.9.9", dao.select_one().dns_blocked);
        assertTrue(dao.is_allowed_ip_gui("10.3.4.5"));
        assertTrue(dao.is_allowed_ip_gui("192.168.3.7"));
        assertFalse(dao.is_allowed_ip_gui("10.33.4.5"));
        assertFalse(dao.is_allowed_ip_gui("192.168.3.70"));
        // Loopback is allowed whatever the list says.
        assertTrue(dao.is_allowed_ip_gui("127.0.0.1"));
        assertTrue(dao.update(old));
        // With the stored setting back, the address refused above is allowed again.
        assertTrue(dao.is_allowed_ip_gui("10.33.4.5"));
    }

    @Test
    void config() throws Exception {
        ConfigDao dao = new ConfigDao();
        ConfigData old = dao.select_one();
        assertEquals("192.168.0.100", old.block_redi_ip);
        assertFalse(dao.select_one_local().login_domain.isEmpty());
        ConfigData d = dao.select_one();
        d.login_domain = "bad domain";
        assertFalse(dao.update(d));
        d.login_domain = "login.three.example";
        d.remote_logging = true;
        // Remote logging is refused until a syslog host is set.
        assertFalse(dao.update(d));
        d.syslog_host = "127.0.0.5";
        d.bypass_ms_update = true;
        assertTrue(dao.update(d));
        ConfigData r = dao.select_one();
        assertEquals("login.three.example", r.login_domain);
        // Turning on bypass_ms_update creates whitelist entries for the update domains that bypass
        // auth and filter but still log. Restoring the old settings clears their filter bypass.
        assertTrue(r.bypass_ms_update && r.remote_logging);
        WhitelistDomainDao wh = new WhitelistDomainDao();
        for (String dom : new String[] {"*.microsoft.com", "*.windowsupdate.com"}) {
            WhitelistData w = wh.select_one_by_domain(dom);
            assertTrue(w.bypass_auth && w.bypass_filter && !w.bypass_log);
        }
        // DaoUtilTest.leaks counts config connections left open by the action; it must be none.
        assertEquals(0, DaoUtilTest.leaks(DaoUtil::get_db_cfg, () -> assertTrue(dao.update(old))));
        assertFalse(wh.select_one_by_domain("*.microsoft.com").bypass_filter);
        assertEquals(0, DaoUtilTest.leaks(DaoUtil::get_db_cfg, dao::backup));
        String file = dao.backup();
        // Backups are named "config-" plus 14 digits and stored in BACKUP_DIR.
        assertTrue(file.matches("config-\\d{14}\\.zip"));
        assertTrue(new File(AppPaths.BACKUP_DIR, file).length() > 0);
    }

    @Test
    void dnsSetup() throws Exception {
        DnsSetupDao dao = new DnsSetupDao();
        DnsSetupData d = dao.select_one();
        d.upstream_dns1 = "127.0.0.1";
        d.upstream_dns2 = "dns.three.example";
        // Upstream servers must be IP addresses; a host name makes update fail.
        assertFalse(dao.update(d));
        d.upstream_dns2 = "127.0.0.2";
        d.local_domain = "three.local";
        d.local_load_balance = true;
        d.dynamic_dns_ttl = 33;
        assertEquals(0, DaoUtilTest.leaks(DaoUtil::get_db_cfg, () -> assertTrue(dao.update(d))));
        DnsSetupData r = dao.select_one();
        assertEquals("127.0.0.2", r.upstream_dns2);
        assertEquals("three.local", r.local_domain);
        assertEquals(33, r.dynamic_dns_ttl);
        // Setting a TTL does not turn dynamic DNS on.
        assertTrue(r.local_load_balance && !r.enable_dynamic_dns);
    }

    @Test
    void classifierSetup() {
        ClassifierSetupDao dao = new ClassifierSetupDao();
        ClassifierSetupData old = dao.select_one(), d = dao.select_one();
        d.http_read_timeout = 7;
        d.keep_html_text = true;
        d.repository_url = " http://127.0.0.1/rules ";
        assertTrue(dao.update(d));
        ClassifierSetupData r = dao.select_one();
        assertEquals(7, r.http_read_timeout);
        // The URL is stored trimmed.
        assertEquals("http://127.0.0.1/rules", r.repository_url);
        assertTrue(r.keep_html_text && !r.disable_classification);
        assertTrue(dao.update(old));
    }

    @Test
    void applicationControl() {
        PolicyApplicationDao dao = new PolicyApplicationDao();
        PolicyApplicationData old = dao.select_one(), d = dao.select_one();
        d.pname = "chrome ab";
        // A process name with a space is refused, and so is the title "game xyz". The padded title
        // is accepted, with only its ends trimmed.
        assertFalse(dao.update(d));
        d.pname = "chrome";
        d.title = "game xyz";
        assertFalse(dao.update(d));
        d.title = " poker  casino ";
        d.block_tor = true;
        d.execution_interval = 15;
        assertTrue(dao.update(d));
        PolicyApplicationData r = dao.select_one();
        assertEquals("poker  casino", r.title);
        assertEquals(15, r.execution_interval);
        assertTrue(r.block_tor && !r.block_ultrasurf);
        assertTrue(dao.update(old));
    }

    @Test
    void proxyPolicy() {
        PolicyProxyDao dao = new PolicyProxyDao();
        PolicyProxyData old = dao.select_one(), d = dao.select_one();
        d.safe_search = true;
        d.blocked_keyword = " casino ";
        d.cache_ttl = 45;
        assertTrue(dao.update(d));
        PolicyProxyData r = dao.select_one();
        assertEquals("casino", r.blocked_keyword);
        assertEquals(45, r.cache_ttl);
        assertTrue(r.safe_search && !r.block_https);
        assertTrue(dao.update(old));
    }

    @Test
    void zoneTransfer() throws Exception {
        LocalNamed.start();
        ZoneTransferDao dao = new ZoneTransferDao();
        ZoneTransferData d = new ZoneTransferData();
        d.domain = "example.test";
        // An address with a non-numeric part is refused.
        d.ip = "127.0.0.x";
        assertFalse(dao.insert(d));
        d.ip = " 127.0.0.1 ";
        assertTrue(dao.insert(d));
        d.ip = "127.0.0.77";
        // The same domain may be added again with another address.
        assertTrue(dao.insert(d));
        int ok = 0, dead = 0, n = dao.select_count();
        for (ZoneTransferData r : dao.select_list()) {
            if (r.ip.equals("127.0.0.1")) ok = r.id;
            if (r.ip.equals("127.0.0.77")) dead = r.id;
        }
        dao.test(ok);
        final int id = dead;
        Exception e = assertThrows(Exception.class, () -> dao.test(id));
        assertTrue(e.getMessage().startsWith("Conneciton error!"), e.getMessage());
        assertTrue(dao.delete(ok) && dao.delete(dead));
        assertEquals(n - 2, dao.select_count());
    }

    @Test
    void whitelistDomains() {
        WhitelistDomainDao dao = new WhitelistDomainDao();
        WhitelistData d = new WhitelistData();
        d.domain = "bad domain.example";
        assertFalse(dao.insert(d));
        d.domain = " *.wl3.example ";
        d.bypass_log = true;
        int n = dao.select_count();
        assertTrue(dao.insert(d));
        assertEquals(n + 1, dao.select_count());
        assertTrue(dao.select_list().stream().anyMatch(w -> w.domain.equals("*.wl3.example") && w.bypass_log));
        // The update-domain entries made by the config setting never appear in the list, and
        // delete refuses them.
        assertTrue(dao.select_list().stream().noneMatch(w -> w.domain.equals("*.microsoft.com")));
        WhitelistData r = dao.select_one_by_domain("*.wl3.example");
        r.admin_block = true;
        r.applied_policy_arr = new String[] {"1"};
        assertTrue(dao.update(r));
        WhitelistData u = dao.select_one(r.id);
        assertTrue(u.admin_block && u.bypass_log && !u.bypass_filter);
        assertTrue(u.applied_policy_map.containsKey(1));
        assertFalse(dao.delete(dao.select_one_by_domain("*.windowsupdate.com").id));
        assertNotNull(dao.select_one_by_domain("*.windowsupdate.com"));
        assertTrue(dao.delete(r.id));
        assertNull(dao.select_one(r.id));
        // Deleting an entry also drops its policy links. The second argument picks keyword links
        // (true) or domain links (false).
        assertTrue(DaoUtil.get_applied_policy_map(r.id, false).isEmpty());
    }

    @Test
    void whitelistKeywords() {
        WhitelistKeywordDao dao = new WhitelistKeywordDao();
        WhitelistData d = new WhitelistData();
        d.keyword = "kw bad";
        assertFalse(dao.insert(d));
        d.keyword = " kwgood ";
        d.bypass_auth = true;
        int n = dao.select_count();
        assertTrue(dao.insert(d));
        assertEquals(n + 1, dao.select_count());
        WhitelistData r = dao.select_list().stream().filter(w -> w.keyword.equals("kwgood")).findFirst().get();
        assertTrue(r.bypass_auth && !r.bypass_filter);
        r.bypass_filter = true;
        r.applied_policy_arr = new String[] {"1"};
        assertTrue(dao.update(r));
        WhitelistData u = dao.select_one(r.id);
        assertTrue(u.bypass_filter && u.applied_policy_map.containsKey(1));
        assertTrue(dao.delete(r.id));
        assertNull(dao.select_one(r.id));
        assertTrue(DaoUtil.get_applied_policy_map(r.id, true).isEmpty());
    }
}

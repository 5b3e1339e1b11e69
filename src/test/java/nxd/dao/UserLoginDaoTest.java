package nxd.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import app.DbHelper;
import nxd.LocalLdap;
import nxd.lib.Database;

class UserLoginDaoTest {

    static HttpServletRequest request(String ip) {
        // Only getRemoteAddr answers; every other method returns null, so any call returning a
        // primitive would throw NullPointerException.
        return (HttpServletRequest) Proxy.newProxyInstance(UserLoginDaoTest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (p, m, a) -> m.getName().equals("getRemoteAddr") ? ip : null);
    }

    @Test
    void login() throws Exception {
        // The nanoTime suffix keeps names unique across runs against the same database.
        String t = "l" + System.nanoTime(), ip = "192.0.2.71", ip2 = "192.0.2.72";
        try (Database db = DbHelper.getInstance().getDbConfig()) {
            db.update("insert into user(name, passwd) values(?, ?)", t + "Db", DigestUtils.sha1Hex("pw1"));
        }
        UserLoginDao dao = new UserLoginDao(request(ip));
        // The login name differs in case from the stored "Db"; find_user returns the stored
        // spelling.
        assertFalse(dao.login(t + "db", "bad"));
        assertEquals("", dao.find_user(ip));
        assertTrue(dao.login(t + "db", "pw1"));
        assertEquals(t + "Db", dao.find_user(ip));
        dao.logout();
        assertEquals("", dao.find_user(ip));

        int id = LdapDaoTest.source(LocalLdap.tree(false, t, new String[]{t + "l"}), t, "");
        assertNotNull(new LdapDao().import_ldap(id));
        assertFalse(dao.login(t + "l", "wrong"));
        // An empty password is refused even for a directory user.
        assertFalse(dao.login(t + "l", ""));
        assertTrue(dao.login(t + "l", t + "lpw"));
        assertEquals(t + "l", new UserTestDao().find_user(ip));

        // With no request, sessions are created and removed by an explicit IP.
        UserLoginDao admin = new UserLoginDao(null);
        assertFalse(admin.create_ip_session(ip2, "no" + t));
        assertTrue(admin.create_ip_session(ip2, t + "db"));
        assertEquals(t + "Db", admin.find_user(ip2));
        assertTrue(admin.delete_ip_session(ip2));
        // The session is already gone, so a second delete reports false.
        assertFalse(admin.delete_ip_session(ip2));
        assertEquals("", admin.find_user(ip2));
    }
}

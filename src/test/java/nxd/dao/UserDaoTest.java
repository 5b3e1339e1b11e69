package nxd.dao;

import static org.junit.jupiter.api.Assertions.*;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import nxd.data.UserData;
import nxd.data.UserIpData;

class UserDaoTest {

    static UserData user(String name, String passwd) {
        UserData u = new UserData();
        u.name = name;
        u.passwd = passwd;
        u.description = "desk " + name;
        u.policy_id = 1;
        return u;
    }

    static UserIpData ip(int userId, String start, String end) {
        UserIpData r = new UserIpData();
        r.user_id = userId;
        r.start_ip = start;
        r.end_ip = end;
        return r;
    }

    @Test
    void users() {
        UserDao dao = new UserDao();
        assertTrue(dao.insert(user("user_ann", "secret1")));
        int id = DaoUtil.get_db_cfg().queryInt("select id from user where name = ?", "user_ann");
        UserData u = dao.select_one(id);
        // The stored password is the SHA-1 hex of the plain one, so insert hashes before saving.
        assertEquals(DigestUtils.sha1Hex("secret1"), u.passwd);
        // Insert fills in an eight-character alphanumeric token when the caller gives none.
        assertTrue(u.token.matches("[A-Za-z0-9]{8}"));
        assertEquals("Default", u.policy_name);
        assertTrue(dao.add_ip(ip(id, "10.44.0.1", "10.44.0.9")));

        UserDao search = new UserDao();
        // The keyword matches a prefix of the user's IP range, so the search finds exactly this
        // one user.
        search.add_kw("10.44.0");
        assertEquals(1, search.select_count());
        assertEquals("user_ann", search.select_list().get(0).name);

        u = dao.select_one(id);
        assertEquals(1, u.ip_list.size());
        u.description = "moved";
        String token = u.token;
        assertTrue(dao.update(u));
        assertTrue(dao.new_token(id));
        u = dao.select_one(id);
        assertEquals("moved", u.description);
        assertNotEquals(token, u.token);
        // Neither update nor new_token hashes the stored password a second time.
        assertEquals(DigestUtils.sha1Hex("secret1"), u.passwd);
        assertTrue(dao.delete_ip(u.ip_list.get(0).id));
        assertTrue(dao.delete(id));
        assertNull(dao.select_one(id));
    }

    @Test
    void refusals() {
        UserDao dao = new UserDao();
        // An empty password is accepted, while the three-character one below is refused.
        assertTrue(dao.insert(user("user_bob", "")));
        assertFalse(dao.insert(user("user_bob", "other1")));
        // Names are compared ignoring case, so this counts as a duplicate.
        assertFalse(dao.insert(user("User_Bob", "other1")));
        assertFalse(dao.insert(user("user_cid", "abc")));
        UserData t = user("user_dan", "secret2");
        t.token = "short";
        // A token that is given must still have the eight-character form.
        assertFalse(dao.insert(t));
        int id = DaoUtil.get_db_cfg().queryInt("select id from user where name = ?", "user_bob");
        // A range whose start is after its end is refused.
        assertFalse(dao.add_ip(ip(id, "10.45.0.9", "10.45.0.1")));
        assertFalse(dao.add_ip(ip(id, "10.45.0.x", "")));
        // A single address with an empty end is accepted.
        assertTrue(dao.add_ip(ip(id, "10.45.0.9", "")));
        assertEquals(1, dao.select_one(id).ip_list.size());
    }
}

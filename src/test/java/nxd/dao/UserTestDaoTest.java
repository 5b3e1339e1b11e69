package nxd.dao;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import app.DbHelper;
import nxd.data.UserTestData;
import nxd.lib.Database;

class UserTestDaoTest {

    static int policy(Database db, String name, int points, int quota) {
        // Bandwidth limit is ten times the quota, so P2 with quota 200 gives 2000.
        db.update("insert into policy(name, points, quota, bwdt_limit) values(?, ?, ?, ?)", name, points, quota, quota * 10);
        return db.queryInt("select id from policy where name = ?", name);
    }

    @Test
    void test() {
        String t = "u" + System.nanoTime();
        try (Database db = DbHelper.getInstance().getDbConfig()) {
            int p1 = policy(db, t + "P1", 10, 100), p2 = policy(db, t + "P2", 20, 200), p3 = policy(db, t + "P3", 5, 300);
            db.update("insert into user(name) values(?)", t + "u");
            int uid = db.queryInt("select id from user where name = ?", t + "u");
            // A free time from '0000' to '2400' covers the whole day, so P2 applies whenever the
            // test runs.
            db.update("insert into grp(name, policy_id, ft_policy_id, ft_stime, ft_etime) values(?, ?, ?, '0000', '2400')", t + "a", p1, p2);
            db.update("insert into grp(name, policy_id) values(?, ?)", t + "b", p3);
            for (String g : new String[]{t + "a", t + "b"}) {
                db.update("insert into user_grp(user_id, grp_id) values(?, ?)", uid, db.queryInt("select id from grp where name = ?", g));
            }
            db.update("insert into user_usage(user_id, quota_cnt, bwdt) values(?, 7, 9)", uid);
        }
        UserTestDao dao = new UserTestDao();
        // The name is looked up ignoring case ("U" against the stored "u").
        UserTestData d = dao.test(t + "U");
        // Group names are joined with ", ".
        assertEquals(t + "a, " + t + "b", d.group_name);
        assertEquals(t + "P1", d.policy_name);
        assertEquals(t + "P2", d.applied_policy_name);
        assertTrue(d.is_free_time);
        // Limits come from the applied policy P2 (200 and 2000); the used values 7 and 9 come from
        // user_usage.
        assertArrayEquals(new int[]{200, 7, 2000, 9}, new int[]{d.quota_limit, d.quota_used, d.bandwidth_limit, d.bandwidth_used});
        assertTrue(dao.quota_reset(t + "u"));
        assertEquals(0, dao.test(t + "u").quota_used);
        // Resetting the quota leaves bandwidth usage untouched.
        assertEquals(9, dao.test(t + "u").bandwidth_used);
        assertTrue(dao.bandwidth_reset(t + "u"));
        assertEquals(0, dao.test(t + "u").bandwidth_used);

        // outside the free time the group's own policy applies
        try (Database db = DbHelper.getInstance().getDbConfig()) {
            // A window from '0000' to '0000' is empty, so the free time never applies.
            db.update("update grp set ft_etime = '0000' where name = ?", t + "a");
        }
        d = dao.test(t + "u");
        assertEquals(t + "P1", d.applied_policy_name);
        assertFalse(d.is_free_time);
        // P1's quota of 100 now sets the limit.
        assertEquals(100, d.quota_limit);

        d = dao.test("no" + t);
        // An unknown user yields an empty name, not null.
        assertEquals("", d.name);
        assertFalse(dao.quota_reset("no" + t));
        assertFalse(dao.bandwidth_reset("no" + t));
    }
}

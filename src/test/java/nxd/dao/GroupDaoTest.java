package nxd.dao;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import nxd.data.GroupData;

class GroupDaoTest {

    /**
     * The table name is pasted into the SQL, so only fixed table names belong here.
     */
    static int id(String table, String name) {
        return DaoUtil.get_db_cfg().queryInt("select id from " + table + " where name = ?", name);
    }

    static int insert(String name) throws Exception {
        GroupData g = new GroupData();
        g.name = name;
        g.description = "team " + name;
        // insert must leave no database connection open.
        assertEquals(0, DaoUtilTest.leaks(DaoUtil::get_db_cfg, () -> assertTrue(new GroupDao().insert(g))));
        return id("grp", name);
    }

    @Test
    void groups() throws Exception {
        UserDao users = new UserDao();
        for (String n : new String[] { "grp_amy", "grp_ben", "grp_cal" })
            assertTrue(users.insert(UserDaoTest.user(n, "")));
        String amy = "" + id("user", "grp_amy"), ben = "" + id("user", "grp_ben");
        int staff = insert("grp_staff"), other = insert("grp_other");

        GroupDao dao = new GroupDao();
        dao.add_kw("grp_sta");
        assertEquals(1, dao.select_count());
        assertEquals("grp_staff", dao.select_list().get(0).name);

        // move_user takes the user ids as one comma-separated string.
        assertTrue(dao.move_user(other, amy));
        // A user belongs to at most one group: moving amy to staff takes her out of other.
        assertTrue(dao.move_user(staff, amy + "," + ben));
        GroupData g = dao.select_one(staff);
        // The relation list holds users outside the group, such as grp_cal, and leaves members
        // out.
        assertEquals(2, g.user_list.size());
        assertTrue(g.group_user_relation_list.stream().anyMatch(r -> r.user_name.equals("grp_cal")));
        assertTrue(g.group_user_relation_list.stream().noneMatch(r -> r.user_name.equals("grp_amy")));
        assertEquals(0, dao.select_one(other).user_list.size());
        assertEquals(1, DaoUtil.get_db_cfg().queryInt("select count(*) from user_grp where user_id = ?", amy));
        assertEquals("grp_staff", users.select_one(Integer.parseInt(amy)).group_list.get(0).name);

        // The list replaces the membership, so only ben remains.
        assertEquals(0, DaoUtilTest.leaks(DaoUtil::get_db_cfg, () -> assertTrue(dao.move_user(staff, ben))));
        assertEquals(1, dao.select_one(staff).user_list.size());
        g.description = "renamed";
        g.policy_id = 1;
        assertEquals(0, DaoUtilTest.leaks(DaoUtil::get_db_cfg, () -> assertTrue(dao.update(g))));
        assertEquals("renamed", dao.select_one(staff).description);
        assertEquals("Default", dao.select_one(staff).policy_name);
        assertTrue(dao.delete(staff));
        assertNull(dao.select_one(staff));
        // Deleting a group also removes its user links.
        assertEquals(0, DaoUtil.get_db_cfg().queryInt("select count(*) from user_grp where grp_id = ?", staff));
    }

    @Test
    void refusals() throws Exception {
        int ldap = insert("grp_ldap");
        // A group with an ldap_id set refuses member changes.
        DaoUtil.get_db_cfg().update("update grp set ldap_id = 900000 where id = ?", ldap);
        GroupDao dao = new GroupDao();
        assertFalse(dao.move_user(ldap, ""));
        GroupData g = new GroupData();
        g.name = "grp_ldap";
        // A name already in use is refused, and so is a name containing a space.
        assertFalse(dao.insert(g));
        g.name = "g4 bad";
        assertFalse(dao.insert(g));
    }
}

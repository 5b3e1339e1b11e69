package nxd.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import nxd.data.CategoryData;
import nxd.data.PolicyData;
import nxd.lib.Database;

class PolicyDaoTest {

    /**
     * Ids of checked categories joined by commas, for example "1,3".
     */
    static String checked(java.util.List<CategoryData> list) {
        return list.stream().filter(c -> c.check_flag).map(c -> "" + c.id).collect(Collectors.joining(","));
    }

    static PolicyData find(String name) {
        return new PolicyDao().select_list().stream().filter(p -> p.name.equals(name)).findFirst().orElse(null);
    }

    @Test
    void policies() {
        PolicyDao dao = new PolicyDao();
        PolicyData p = new PolicyData();
        p.name = "pol_kids";
        p.block_all = true;
        p.block_category = "1,3";
        p.quota_category = "9";
        assertTrue(dao.insert(p));
        p = find("pol_kids");
        assertTrue(p.block_all);
        assertEquals("1,3", checked(p.block_category_list));
        assertEquals("9", checked(p.quota_category_list));
        // The lists carry every category, checked or not, so there are at least ten entries.
        assertTrue(p.block_category_list.size() >= 10);
        // Policy 1 is listed first. Delete refuses it, and it takes over users and groups of
        // deleted policies.
        assertEquals(1, dao.select_list().get(0).id);

        PolicyData c = new PolicyData();
        c.name = "pol_copy";
        // copy_id copies the block settings of the source policy into the new one.
        c.copy_id = p.id;
        assertTrue(dao.insert(c));
        c = find("pol_copy");
        assertTrue(c.block_all);
        assertEquals("1,3", c.block_category);

        // update reads block_category_arr, not block_category. No quota array is set, so
        // quota_category ends up "".
        c.block_category_arr = new String[] { "2", "4" };
        c.block_all = false;
        assertTrue(dao.update(c));
        c = dao.select_one(c.id);
        assertFalse(c.block_all);
        assertEquals("2,4", checked(c.block_category_list));
        assertEquals("", c.quota_category);
    }

    @Test
    void delete() {
        PolicyDao dao = new PolicyDao();
        PolicyData p = new PolicyData();
        p.name = "pol_gone";
        assertTrue(dao.insert(p));
        int pid = find("pol_gone").id;
        Database db = DaoUtil.get_db_cfg();
        db.update("insert into user(name, policy_id) values(?, ?)", "pol_user", pid);
        db.update("insert into grp(name, policy_id) values(?, ?)", "pol_grp", pid);
        // Whitelist rows start with every flag 'TRUE'; %s is the domain or keyword column.
        String flags = "(bypass_auth, bypass_filter, bypass_log, admin_block, %s) values('TRUE', 'TRUE', 'TRUE', 'TRUE', ?)";
        for (String d : new String[] { "pola.test", "polb.test" })
            db.update("insert into whitelist" + String.format(flags, "domain"), d);
        db.update("insert into whitelist_kw" + String.format(flags, "keyword"), "polkw");
        int a = db.queryInt("select id from whitelist where domain = ?", "pola.test");
        int b = db.queryInt("select id from whitelist where domain = ?", "polb.test");
        int kw = db.queryInt("select id from whitelist_kw where keyword = ?", "polkw");
        // Entry a belongs only to the doomed policy; entry b belongs to it and to policy 1.
        db.update("insert into wh_policy values(?, ?), (?, ?), (?, 1)", a, pid, b, pid, b);
        db.update("insert into whkw_policy values(?, ?)", kw, pid);

        assertFalse(dao.delete(1));
        assertTrue(dao.delete(pid));
        assertNull(dao.select_one(pid));
        // Users and groups of a deleted policy move to policy 1.
        assertEquals(1, db.queryInt("select policy_id from user where name = ?", "pol_user"));
        assertEquals(1, db.queryInt("select policy_id from grp where name = ?", "pol_grp"));
        // Entries left with no policy get their flags cleared; b keeps them because policy 1 still
        // holds it.
        assertEquals("FALSE", db.queryString("select bypass_auth from whitelist where id = ?", new Object[] { a }));
        assertEquals("TRUE", db.queryString("select bypass_auth from whitelist where id = ?", new Object[] { b }));
        assertEquals("FALSE", db.queryString("select admin_block from whitelist_kw where id = ?", new Object[] { kw }));
        assertEquals(0, db.queryInt("select count(*) from wh_policy where policy_id = ?", pid));
        assertNotNull(dao.select_one(1));
        db.close();
    }
}

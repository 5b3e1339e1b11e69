package nxd.dao;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import nxd.lib.Database;

class DaoUtilTest {

    @Test
    void freshHomeHasTheDefaultPolicy() {
        assertEquals("Default", DaoUtil.get_policy_id_name_map().get(1));
    }

    @Test
    void logUsersAreListedNumericNamesLastAndLookedUpByName() {
        Database db = DaoUtil.get_db_traffic();
        db.update("insert into log_user (user) values (?)", "10.zed");
        db.update("insert into log_user (user) values (?)", "Bob");
        db.update("insert into log_user (user) values (?)", "alice");
        db.close();
        java.util.List<String> list = DaoUtil.get_log_user_list();
        assertTrue(list.indexOf("alice") >= 0 && list.indexOf("alice") < list.indexOf("Bob"));
        assertTrue(list.indexOf("Bob") < list.indexOf("10.zed"));
        assertTrue(DaoUtil.select_log_user_id("Bob") > 0);
        assertEquals(0, DaoUtil.select_log_user_id("nobody"));
    }
}

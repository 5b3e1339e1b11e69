package nxd.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import nxd.lib.Database;
import nxd.lib.Query;

class DaoUtilTest {

    @Test
    void freshHomeHasTheDefaultPolicy() {
        // A new data home always contains policy 1, named Default.
        assertEquals("Default", DaoUtil.get_policy_id_name_map().get(1));
    }

    @Test
    void logUsersAreListedNumericNamesLastAndLookedUpByName() {
        Database db = DaoUtil.get_db_traffic();
        // Names that start with a digit are listed after all the others.
        db.update("insert into log_user (user) values (?)", "10.zed");
        db.update("insert into log_user (user) values (?)", "Bob");
        db.update("insert into log_user (user) values (?)", "alice");
        db.close();
        java.util.List<String> list = DaoUtil.get_log_user_list();
        // Sorting ignores case, so alice comes before Bob.
        assertTrue(list.indexOf("alice") >= 0 && list.indexOf("alice") < list.indexOf("Bob"));
        assertTrue(list.indexOf("Bob") < list.indexOf("10.zed"));
        assertTrue(DaoUtil.select_log_user_id("Bob") > 0);
        // An unknown user gives id 0, not an exception.
        assertEquals(0, DaoUtil.select_log_user_id("nobody"));
    }

    @Test
    void updateClosesItsStatement() throws Exception {
        List<Statement> made = new ArrayList<>();
        try (Database db = DaoUtil.get_db_cfg()) {
            Connection real = db.connection;
            // Wraps the connection so every Statement it creates is recorded.
            db.setConnection((Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                    new Class<?>[]{Connection.class}, (p, m, a) -> {
                        Object r = m.invoke(real, a);
                        if (r instanceof Statement) made.add((Statement) r);
                        return r;
                    }));
            assertTrue(db.update("update admin set name = name"));
            assertTrue(db.update("update admin set name = name where name <> ?", ""));
            // A failing statement returns false, and its Statement must still be closed.
            assertFalse(db.update("update no_such_table set x = 1"));
            // One Statement per update call, with or without parameters.
            assertEquals(3, made.size());
            for (Statement s : made) assertTrue(s.isClosed());
        }
    }

    // Connections that op leaves open on the database (short ones, e.g. the LDAP sync thread's, pass).
    static int leaks(Supplier<Database> open, Runnable op) throws Exception {
        Set<Integer> before = sessions(open);
        op.run();
        Set<Integer> left = sessions(open);
        left.removeAll(before);
        for (int i = 0; i < 10 && !left.isEmpty(); i++) {
            Thread.sleep(100);
            left.retainAll(sessions(open));
        }
        return left.size();
    }

    static Set<Integer> sessions(Supplier<Database> open) {
        Set<Integer> ids = new HashSet<>();
        // The query leaves out its own session so the probe never counts itself.
        try (Database db = open.get();
             Query q = db.executeQuery("select session_id from information_schema.sessions where session_id <> session_id()")) {
            while (q.next()) ids.add(q.getInt(1));
        }
        return ids;
    }
}

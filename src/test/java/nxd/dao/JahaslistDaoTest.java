package nxd.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import app.AppPaths;
import database.lib.FileUtil;
import nxd.data.JahaslistData;
import nxd.lib.Database;

/**
 * Each test leaves the table empty or restored to its defaults, so counts below assume no rows
 * from other tests.
 */
class JahaslistDaoTest {

    static int count(String kw) {
        JahaslistDao dao = new JahaslistDao();
        dao.add_kw(kw);
        return dao.select_count();
    }

    @Test
    void domains() {
        JahaslistDao dao = new JahaslistDao();
        JahaslistData data = new JahaslistData();
        // Four space-separated names with outer blanks; only three rows come back, so the name
        // with an empty label ("..") is dropped and the padding is ignored.
        data.domain = " a.zqjah.test b.zqjah.test bad..zqjah.test c.zqjah.test ";
        data.category_id = 3;
        assertTrue(dao.insert(data));
        JahaslistDao search = new JahaslistDao();
        search.add_kw("zqjah");
        List<JahaslistData> list = search.select_list();
        assertEquals(3, list.size());
        assertEquals("a.zqjah.test", list.get(0).domain);
        assertEquals("Malware", list.get(0).category_name);
        assertTrue(dao.delete(list.get(0).id));
        assertEquals(2, count("zqjah"));

        try (Database db = DaoUtil.get_db_cfg()) {
            db.update("insert into category_domain(category_id, domain) values(?, ?)", 6, "*.zqcustom.test");
            // Written straight to the table: a wildcard with category 6 and a plain name with
            // category 999. The export strips the "*." prefix and leaves out the 999 row.
            db.update("insert into category_domain(category_id, domain) values(?, ?)", 999, "zqown.test");
        }
        assertTrue(dao.export_file("jahas.csv"));
        String file = AppPaths.export_dir + "/jahas.csv";
        List<String> lines = List.of(FileUtil.readFile(file, "UTF-8"));
        assertTrue(lines.containsAll(List.of("b.zqjah.test,3", "c.zqjah.test,3", "zqcustom.test,6")), lines.toString());
        assertFalse(lines.contains("zqown.test,999"));

        assertTrue(dao.delete_all());
        assertEquals(0, count("test"));
        FileUtil.append(file, "\nzqbad.test,999\nno-comma-line");
        // Two lines are appended (unknown category, no comma), yet the count still equals the
        // exported line count, so neither is imported.
        assertEquals(lines.size(), dao.import_file(file));
        assertEquals(2, count("zqjah"));
        assertEquals(0, count("zqbad"));

        assertTrue(dao.restore_default());
        assertEquals(0, count("zq"));
        // restore_default leaves exactly six default rows.
        assertEquals(6, new JahaslistDao().select_count());
    }
}

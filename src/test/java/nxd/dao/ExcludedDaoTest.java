package nxd.dao;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import nxd.data.ExcludedData;
import nxd.lib.Database;

class ExcludedDaoTest {

    @Test
    void excluded() {
        try (Database db = DaoUtil.get_db_jahaslist()) {
            for (int i = 1; i <= 3; i++) {
                db.update("insert into domain_excluded(domain, reason) values(?, ?)", "d" + i + ".zqexc.test", "why " + i);
            }
        }
        ExcludedDao dao = new ExcludedDao();
        dao.add_kw("zqexc");
        // Page 2 of size 2 holds only d1, so the list runs from d3 down.
        dao.limit = 2;
        dao.page = 2;
        // The count ignores paging.
        assertEquals(3, dao.select_count());
        ExcludedData last = dao.select_list().get(0);
        assertEquals("d1.zqexc.test", last.domain);
        ExcludedData one = dao.select_one(last.id);
        assertEquals("why 1", one.reason);
        // ctime comes back as a 12-character string.
        assertEquals(12, one.ctime.length());
        assertNull(dao.select_one(-1));
        assertTrue(dao.delete(last.id));
        assertEquals(2, dao.select_count());
        // delete_all removes every row, not only the rows matching the keyword.
        assertTrue(dao.delete_all());
        assertEquals(0, new ExcludedDao().select_count());
    }
}

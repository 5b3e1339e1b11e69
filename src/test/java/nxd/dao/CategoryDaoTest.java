package nxd.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import nxd.data.CategoryData;
import nxd.data.CategoryDomainData;

class CategoryDaoTest {

    @Test
    void categories() throws Exception {
        List<CategoryData> sys = new CategorySystemDao().select_list();
        assertTrue(sys.stream().anyMatch(c -> c.id == 3 && c.name.equals("Malware") && c.system_flag));

        CategoryCustomDao dao = new CategoryCustomDao();
        CategoryData c = new CategoryData();
        c.name = "cat_work";
        // A leak count of 0 means insert closed every connection it opened.
        assertEquals(0, DaoUtilTest.leaks(DaoUtil::get_db_cfg, () -> assertTrue(dao.insert(c))));
        // A second category with the same name is refused.
        assertFalse(dao.insert(c));
        CategoryData w = dao.select_list().stream().filter(x -> x.name.equals("cat_work")).findFirst().get();
        // Custom categories are expected to get ids above 100.
        assertTrue(w.id > 100);
        w.description = "office";
        assertEquals(0, DaoUtilTest.leaks(DaoUtil::get_db_cfg, () -> assertTrue(dao.update(w))));
        assertEquals("office", dao.select_one(w.id).description);

        CategoryDomainData d = new CategoryDomainData();
        d.category_id = w.id;
        // Entries split on spaces and newlines; invalid ones such as bad_domain! are dropped and
        // the rest keep their order.
        d.domain = " a4.example.test\nbad_domain!  b4.example.test ";
        assertTrue(dao.add_domain(d));
        List<CategoryDomainData> list = dao.select_domain_list(w.id);
        assertEquals("a4.example.test", list.get(0).domain);
        assertEquals(2, list.size());
        assertEquals(0, DaoUtilTest.leaks(DaoUtil::get_db_cfg, () -> assertTrue(dao.delete_domain(list.get(0).id))));
        assertEquals(1, dao.select_domain_list(w.id).size());
        assertTrue(dao.delete(w.id));
        assertNull(dao.select_one(w.id));
        // Deleting a category removes its domains as well.
        assertEquals(0, dao.select_domain_list(w.id).size());

        // A row with system_flag TRUE cannot be deleted through the DAO.
        DaoUtil.get_db_cfg().update("insert into category_custom(name, system_flag) values(?, 'TRUE')", "cat_sys");
        int sysId = DaoUtil.get_db_cfg().queryInt("select id from category_custom where name = ?", "cat_sys");
        assertFalse(dao.delete(sysId));
        assertTrue(dao.select_one(sysId).system_flag);
    }
}

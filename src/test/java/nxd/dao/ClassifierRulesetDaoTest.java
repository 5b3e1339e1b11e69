package nxd.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import app.AppPaths;
import database.lib.FileUtil;
import nxd.data.ClassifierRulesetData;
import nxd.lib.Database;

class ClassifierRulesetDaoTest {

    static ClassifierRulesetData rule(String target, String keyword, int points, int category) {
        ClassifierRulesetData r = new ClassifierRulesetData();
        r.target = target; r.keyword = keyword; r.points = points; r.category_id = category;
        return r;
    }

    /**
     * Filters by kw and renders each rule as target,keyword,points,category name, so whole lists
     * can be compared.
     */
    static List<String> rows(String kw) {
        ClassifierRulesetDao dao = new ClassifierRulesetDao();
        dao.add_kw(kw);
        return dao.select_list().stream().map(r -> r.target + "," + r.keyword + "," + r.points + "," + r.category_name)
                .collect(Collectors.toList());
    }

    @Test
    void rules() {
        ClassifierRulesetDao dao = new ClassifierRulesetDao();
        // Starts from an empty table so the counts below are exact.
        dao.delete_all();
        assertTrue(dao.insert(rule("T", "qqalpha|qqbeta", 5, 2)));
        assertTrue(dao.insert(rule("X", "qqgamma", 3, 9)));
        // The keyword is a regular expression, and one that does not compile is refused.
        assertFalse(dao.insert(rule("T", "qq(open", 5, 2)));
        // A category id with no category is refused.
        assertFalse(dao.insert(rule("T", "qqdelta", 5, 999)));
        // An identical rule is refused.
        assertFalse(dao.insert(rule("T", "qqalpha|qqbeta", 5, 2)));
        // The keyword filter also matches category names.
        assertEquals(List.of("T,qqalpha|qqbeta,5,Gambling"), rows("Gambl"));
        assertEquals(List.of("T,qqalpha|qqbeta,5,Gambling", "X,qqgamma,3,News"), rows("qq"));

        ClassifierRulesetDao paged = new ClassifierRulesetDao();
        paged.limit = 1;
        // Pages start at 1: limit 1 and page 2 give the second rule, and select_count ignores
        // paging.
        paged.page = 2;
        assertEquals("qqgamma", paged.select_list().get(0).keyword);
        assertEquals(2, paged.select_count());

        ClassifierRulesetData r = paged.select_list().get(0);
        r.keyword = "qqgamma|qqeta";
        assertTrue(dao.update(r));
        r.keyword = "bad[";
        assertFalse(dao.update(r));

        try (Database db = DaoUtil.get_db_cfg()) { db.update("update classifier_ruleset set hits = 4"); }
        assertTrue(dao.reset_hits());
        assertTrue(dao.select_list().stream().allMatch(x -> x.hits == 0));

        List<String> before = rows("qq");
        assertTrue(dao.export_file("rules.csv"));
        dao.delete(r.id);
        // Returns the number of rows imported; the round trip restores the deleted rule unchanged.
        assertEquals(2, dao.import_file(AppPaths.export_dir + "/rules.csv"));
        assertEquals(before, rows("qq"));

        // old rule with the same first alternative is updated; a new rule whose word exists is not inserted
        String file = AppPaths.export_dir + "/update.csv";
        // Each row is target,keyword,points,category id.
        FileUtil.writeFile(file, "T,qqalpha|qqnew,5,2\nX,qqomega words,4,9\nX,\\bqqgamma\\b,1,9\nT,qqx,1,999", "UTF-8");
        // Only the updated line and the inserted line count; the qqgamma line and category 999 add
        // nothing.
        assertEquals(2, dao.update_ruleset(file));
        assertEquals(List.of("T,qqalpha|qqnew,5,Gambling", "X,qqomega words,4,News", "X,qqgamma|qqeta,3,News"), rows("qq"));

        assertTrue(dao.restore_default());
        assertEquals(List.of(), rows("qq"));
        // The default ruleset holds 12 rules and none of the qq test rules.
        assertEquals(12, dao.select_count());
        dao.delete_all();
        assertEquals(0, dao.select_count());
    }
}

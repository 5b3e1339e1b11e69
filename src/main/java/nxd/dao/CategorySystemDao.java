package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.CategoryData;
import nxd.lib.Database;
import nxd.lib.Query;

/**
 * The shipped categories (category_system), listed as CategoryCustomDao lists the custom ones.
 */
public class CategorySystemDao extends FirstDao {

    public List<CategoryData> select_list() {
        List<CategoryData> list = new ArrayList<>();
        Database db = DaoUtil.get_db_cfg();
        Query r = db.executeQuery("select * from category_system order by system_flag desc, lower(name)");
        while (r.next()) {
            CategoryData c = new CategoryData();
            c.id = r.getInt("id");
            c.name = r.getString("name");
            c.description = r.getString("description");
            c.system_flag = r.isTrue("system_flag");
            list.add(c);
        }
        r.close();
        db.close();
        return list;
    }
}

package nxd.jahas;

import java.util.LinkedHashMap;
import java.util.Map;

import app.DbHelper;
import nxd.lib.Database;
import nxd.lib.Query;

/**
 * Names of the system categories (ids up to 100) from category_system.
 */
public class JahasCategory {

    /**
     * LinkedHashMap keeps the id order of the query.
     */
    public static Map<Integer, String> getMap() {
        Map<Integer, String> map = new LinkedHashMap<>();
        try (Database db = DbHelper.getInstance().getDbConfig();
             Query query = db.executeQuery("select id, name from category_system where id <= 100 order by id")) {
            while (query.next()) {
                map.put(query.getInt("id"), query.getString("name"));
            }
        }
        return map;
    }

    // "" for an unknown id.
    public static String getName(int id) {
        // Opens a config connection for each call.
        try (Database db = DbHelper.getInstance().getDbConfig()) {
            // Ids over 100 also give "", matching what getMap() returns.
            return db.queryString("select name from category_system where id = ? and id <= 100", new Object[]{id});
        }
    }
}

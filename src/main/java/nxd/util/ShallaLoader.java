/*
 * Builds a lookup of category ids to names from the blacklist config database when constructed,
 * then writes one line per domain row, with its comma-separated category ids turned into names.
 * Each line goes to standard output and to a fixed text file. The constructor must run before
 * exportDomains, since the mapping reads the map it fills.
 */
package nxd.util;

import java.util.HashMap;
import java.util.Map;

import app.DbHelper;
import database.lib.Convert;
import database.lib.FileUtil;
import database.lib.Strings;

public class ShallaLoader {

    /**
     * Filled once by loadCategories and only read afterwards by mapCategoryIds.
     */
    private Map<Integer, String> categoryNames = null;

    public ShallaLoader() {
        categoryNames = new HashMap<>();
        loadCategories();
    }

    public final void loadCategories() {
        var sql = "select * from category_shalla";

        try (var conn = DbHelper.getInstance().getDbBlacklistConfig();
             var rs = conn.executeQuery(sql)) {
            while (rs.next()) {
                var id = rs.getInt("id");
                var name = rs.getString("name");

                categoryNames.put(id, name);
            }

        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // A failed query only prints its stack trace, so it also reaches this check and ends the
        // process with status -1.
        if (categoryNames.isEmpty()) {
            System.out.println("No category loaded!");
            System.exit(-1);
        }
    }

    private String mapCategoryIds(String categories) {
        var cats = categories.split(",");
        var sb = new StringBuilder();
        for(var i = 0; i < cats.length; i++) {
            // The separator is added for every entry after the first, even when the lookup fails,
            // so ids "3,99" with no name for 99 give "name3," with a trailing comma.
            if (i > 0)
                sb.append(",");

            var category = categoryNames.get(Convert.toInt(cats[i]));
            if (Strings.isNotEmpty(category)) {
                sb.append(category);
            }
        }

        return sb.toString();
    }

    public void exportDomains() {
        var sql = "select * from domain_shalla";

        try (var conn = DbHelper.getInstance().getDbBlacklistConfig();
             var rs = conn.executeQuery(sql)) {
            while (rs.next()) {
                var domain = rs.getString("domain");
                var category = rs.getString("category");
                // Output format is the domain, one space, then the mapped category names.
                var line = domain + " " + mapCategoryIds(category);
                System.out.println(line);
                // Each line ends with CRLF.
                FileUtil.append("c:/imsi/shalla.txt", line + "\r\n");
            }
        }
    }

    public static void main(String[] args) {
        var sh = new ShallaLoader();
        sh.exportDomains();
    }
}

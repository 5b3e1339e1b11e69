/*
 * Loads blacklist categories from a database into an id-to-name map when constructed, then reads
 * each blacklisted domain, prints it with its category ids replaced by names, and appends that
 * line to a text file. The constructor must fill the map first, because the name lookup reads it.
 */
package nxd.util;

import java.util.HashMap;
import java.util.Map;

import app.DbHelper;
import nxd.lib.Database;
import nxd.lib.Query;
import database.lib.Convert;
import database.lib.Strings;
import database.lib.FileUtil;

public class BlacklistLoader {

    private Map<Integer, String> categories = null;

    public BlacklistLoader() {
        this.categories = new HashMap<>();
        loadCategories();
    }

    public final void loadCategories() {
        String sql = "select * from category_blacklist";
        try (Database c = DbHelper.getInstance().getDbBlacklistConfig();
                Query r = c.executeQuery(sql)) {
            while (r.next()) {
                int id = r.getInt("id");
                String name = r.getString("name");
                this.categories.put(id, name);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // If the query threw or returned no rows, the process exits with status -1, so a
        // constructed loader never holds an empty map.
        if (categories.isEmpty()) {
            System.out.println("No category loaded!");
            System.exit(-1);
        }
    }

    private String joinCategoryNames(String ids) { // 1,2,3 -> a,b,c
        String[] idArr = ids.split(",");
        StringBuilder r = new StringBuilder();
        for (int i = 0; i < idArr.length; i++) {
            if (i > 0) {
                r.append(",");
            }
            // Unknown ids still leave their separator, so "1,9" with only 1 known gives "a,".
            String name = this.categories.get(Convert.toInt(idArr[i]));
            if (Strings.isNotEmpty(name)) {
                r.append(name);
            }
        }
        return r.toString();
    }

    /* Write into file */
    public void loadDomains() {
        String sql = "select * from domain_blacklist";
        try (Database c = DbHelper.getInstance().getDbBlacklistConfig();
                Query r = c.executeQuery(sql)) {
            while (r.next()) {
                String domain = r.getString("domain");
                String ids = r.getString("category");
                String line = domain + " " + joinCategoryNames(ids);
                System.out.println(line);
                // Each row is appended with CRLF, and the file is never cleared, so earlier runs'
                // lines remain.
                FileUtil.append("c:/imsi/blacklist.txt", line + "\r\n");
            }
        }
    }

    public static void main(String[] args) {
        new BlacklistLoader().loadDomains();
    }

}

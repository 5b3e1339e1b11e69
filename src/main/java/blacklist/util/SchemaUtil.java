package blacklist.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import app.DbHelper;
import nxd.lib.Database;

/**
 * Restores the shipped default rows: the classifier rules (src/main/resources/defaults/
 * classifier_ruleset.csv, "target,keyword,points,category_id") and the jahaslist domains
 * (defaults/jahaslist.csv, "domain,category"). Each restore replaces the table's rows in one
 * transaction.
 */
public class SchemaUtil {

    // Restores the default classifier rules.
    public boolean run() {
        return restore(DbHelper.getInstance().getDbConfig(), "classifier_ruleset",
                "insert into classifier_ruleset(target, keyword, points, category_id) values(?, ?, ?, ?)",
                "/defaults/classifier_ruleset.csv", 4);
    }

    // Restores the default jahaslist domains.
    public boolean restore_default() {
        return restore(DbHelper.getInstance().getDbJahasConfig(), "domain_jahas",
                "insert into domain_jahas(domain, category) values(?, ?)",
                "/defaults/jahaslist.csv", 2);
    }

    private boolean restore(Database db, String table, String sql, String resource, int fields) {
        try (db; InputStream in = SchemaUtil.class.getResourceAsStream(resource)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            db.setAutoCommit(false);
            boolean ok = db.update("delete from " + table);
            // Lines starting with '#' are comments.
            for (String line; ok && (line = reader.readLine()) != null;) {
                String[] values = line.split(",");
                if (line.startsWith("#") || line.isBlank()) continue;
                ok = values.length == fields && db.update(sql, (Object[]) values);
            }
            if (ok) db.commit(); else db.rollback();
            return ok;
        } catch (Exception e) {
            return false;
        }
    }
}

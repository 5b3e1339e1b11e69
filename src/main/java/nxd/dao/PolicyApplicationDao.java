/*
 * Reads and writes the application-control policy settings through the configuration database.
 * select_one copies each column of the policy_application query into a data object. update
 * sanitizes the input, rejects any process-name or window-title keyword shorter than four
 * characters, writes all columns, and then clears the policy_application cache entry.
 */
package nxd.dao;

import nxd.data.PolicyApplicationData;
import database.lib.Convert;
import database.lib.Strings;

public class PolicyApplicationDao extends FirstDao {

    public PolicyApplicationData select_one() {
        var db = DaoUtil.get_db_cfg();
        var cur = db.query("select * from policy_application");

        var ret = new PolicyApplicationData();

        ret.enable_control = cur.getBoolean("enable_control");
        ret.execution_interval = cur.getInt("execution_interval");

        ret.block_ultrasurf = cur.getBoolean("block_ultrasurf");
        ret.block_tor = cur.getBoolean("block_tor");

        ret.pname = cur.getString("pname");
        ret.title = cur.getString("title");
        ret.exclude = cur.getString("exclude");

        // The cursor is closed before the connection that produced it.
        cur.close();
        db.close();

        return ret;
    }

    /**
     * @return null if no invalid keyword found; otherwise, return the first invalid kwd
     */
    public String find_invalid_kw(String str) {
        str = Strings.normalize(str);
        // Splitting on whitespace runs means "tor firefox" yields "tor" and "firefox", and "tor"
        // (three characters) is returned as the first invalid keyword.
        String[] kwds = str.split("\\s+");
        for (String kwd : kwds) {
            if (kwd.length() < 4) {
                return kwd;
            }
        }
        return null;
    }

    private boolean isValidKeyword(PolicyApplicationData arg) {
        // Process names are checked before window titles, so only the first failing field is
        // logged.
        String invalid_kwd = find_invalid_kw(arg.pname);
        if (Strings.isNotEmpty(invalid_kwd)) {

            // Ensure that invalid keywords will be eliminated before entering the database
            log.error("Invalid keyword for blocked process name, minimum length = 4! - " + invalid_kwd);
            return false;
        }
        invalid_kwd = find_invalid_kw(arg.title);
        if (Strings.isNotEmpty(invalid_kwd)) {
            log.error("Invalid keyword for blocked window title, minimum length = 4! - " + invalid_kwd);
            return false;
        }
        return true;
    }

    public boolean update(PolicyApplicationData arg) {
        // Sanitizing happens before validation, so keyword lengths are measured on the sanitized
        // values.
        arg.sanitize();

        if (!isValidKeyword(arg))
            return false;

        // The statement has no WHERE clause, so it sets these values on every row of the table;
        // booleans are stored through Convert.bool_to_str.
        var ok = DaoUtil.get_db_cfg().update(//
                "update policy_application set"
                + " enable_control = ?,"
                + " execution_interval = ?,"
                + " block_ultrasurf = ?,"
                + " block_tor = ?,"
                + " pname = ?,"
                + " title = ?,"
                + " exclude = ?",
                new Object[]{
                Convert.bool_to_str(arg.enable_control),
                arg.execution_interval,
                Convert.bool_to_str(arg.block_ultrasurf),
                Convert.bool_to_str(arg.block_tor),
                arg.pname,
                arg.title,
                arg.exclude}//
        );
        if (!ok) {
            log.error("DB error!");
            return false;
        }

        // The cache is cleared only after a successful write, so a failed update leaves it
        // untouched.
        cache.clear("policy_application");
        return true;
    }
}

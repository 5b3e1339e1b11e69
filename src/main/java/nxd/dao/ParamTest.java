package nxd.dao;

import java.util.regex.Pattern;

import nxd.lib.Database;
import nxd.lib.NetworkUtils;

/**
 * Checks of the values the DAOs store.
 */
class ParamTest {

    public static final String ERR_NAME_LEN = "Name must be 1 to 50 characters!";
    public static final String ERR_PASSWD_LEN = "Password must be 4 to 50 characters!";
    private static final int MAX_CUSTOM_DOMAIN = 10000;

    /**
     * Every check here gives false for null instead of throwing.
     */
    public static boolean is_valid_name_len(String name) {
        return name != null && name.length() >= 1 && name.length() <= 50;
    }

    public static boolean is_valid_name_char(String name) {
        // \w allows only ASCII letters, digits and '_'; the + refuses an empty name.
        return name != null && name.matches("\\w+");
    }

    // User names may also hold '.', '-' and '@', as directory and e-mail names do.
    public static boolean is_valid_username_char(String name) {
        return name != null && name.matches("[\\w.@-]+");
    }

    public static boolean is_valid_passwd_len(String passwd) {
        return passwd != null && passwd.length() >= 4 && passwd.length() <= 50;
    }

    public static boolean is_valid_passwd_char(String passwd) {
        // An empty password passes this check; is_valid_passwd_len decides the length.
        return passwd != null && passwd.matches("\\p{ASCII}*");
    }

    public static boolean is_valid_token(String token) {
        return token != null && token.matches("[A-Za-z0-9]{8}");
    }

    public static boolean is_valid_block_ip(String ip) {
        return NetworkUtils.isIpv4(ip);
    }

    /**
     * The regex is compiled only to test it.
     */
    public static boolean is_valid_regex(String regex) {
        try {
            Pattern.compile(regex);
            // An empty pattern compiles but is refused. A null regex throws inside the try and
            // gives false.
            return !regex.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean is_dup_user(String name) {
        // In any letter case, as logins and the LDAP import look users up by lower(name).
        return count("select count(*) from user where lower(name) = lower(?)", name) > 0;
    }

    public static boolean is_dup_group(String name) {
        // An exact, case-sensitive match, unlike is_dup_user.
        return count("select count(*) from grp where name = ?", name) > 0;
    }

    public static boolean is_dup_policy(String name) {
        return count("select count(*) from policy where name = ?", name) > 0;
    }

    public static boolean is_dup_category_custom(String name) {
        return count("select count(*) from category_custom where name = ?", name) > 0;
    }

    public static boolean is_dup_classification_rule(String target, String keyword, int category_id) {
        return count("select count(*) from classifier_ruleset where target = ? and keyword = ? and category_id = ?",
                target, keyword, category_id) > 0;
    }

    public static boolean is_max_custom_domain_all() {
        // One shared cap counts the custom domains of all categories together.
        return count("select count(*) from category_domain") >= MAX_CUSTOM_DOMAIN;
    }

    private static int count(String sql, Object... params) {
        // Each check opens and closes its own config connection.
        try (Database db = DaoUtil.get_db_cfg()) {
            return db.queryInt(sql, params);
        }
    }
}

/*
 * Collects column/value search conditions and renders them as a SQL condition string. Each add_kw
 * call escapes both parts through Strings.escape, quotes the value (adding LIKE wildcards where
 * asked) and appends a Condition to kw_list. to_sql later joins the list in insertion order with a
 * single connective.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import database.lib.Strings;

class SearchOption {

    private class Condition {
        public String column = null;
        public String value = null;
        public int op = EQUAL;
    }
    public List<Condition> kw_list = null;

    /**
     * Codes 1 to 8 pick each condition's comparison, while AND and OR (11, 12) only choose the
     * connective in to_sql.
     */
    public static final int EQUAL = 1;
    public static final int LIKE = 2;
    public static final int PRE_LIKE = 3;
    public static final int POST_LIKE = 4;

    public static final int GT = 5;
    public static final int GE = 6;
    public static final int LT = 7;
    public static final int LE = 8;

    public static final int AND = 11;
    public static final int OR = 12;


    public SearchOption() {
        kw_list = new ArrayList<Condition>();
    }

    public int size() {
        return kw_list.size();
    }

    /**
     * Returns without adding anything when Strings.isEmpty reports the column or value empty. The
     * bracket test runs on the escaped value, so [abc] is stored as abc with EQUAL whatever op was
     * passed.
     */
    public void add_kw(String column, String value, int op) {
        if (Strings.isEmpty(column) || Strings.isEmpty(value))
            return;

        column = Strings.escape(column);
        value  = Strings.escape(value);

        // A value wrapped in [ ] is matched exactly
        if ( isBracketed(value) ) {
            value = value.replaceAll("^\\[|\\]$", "");
            op = EQUAL;
        }

        // Quote the value and add the LIKE wildcards
        String newValue = "";
        // Only the three LIKE codes add wildcards; every other op, GT to LE included, stores the
        // value in single quotes, so 5 becomes '5'.
        if (op == LIKE)
            newValue = "'%" + value + "%'";
        else if (op == PRE_LIKE)
            newValue = "'%" + value + "'";
        else if (op == POST_LIKE)
            newValue = "'" + value + "%'";
        else
            newValue = "'" + value + "'";

        Condition kw = new Condition();
        kw.column = column;
        kw.value = newValue;
        kw.op = op;
        kw_list.add(kw);
    }

    /**
     * The boolean is passed as the string TRUE or FALSE, which is then stored quoted as 'TRUE' or
     * 'FALSE'.
     */
    public void add_kw(String column, boolean value) {
        if (value)
            add_kw(column, "TRUE", EQUAL);
        else
            add_kw(column, "FALSE", EQUAL);
    }

    public void add_kw(String column, int value) {
        add_kw(column, value+"", EQUAL);
    }
    public void add_kw(String column, long value) {
        add_kw(column, value+"", EQUAL);
    }

    private boolean isBracketed(String v) {
        return v.startsWith("[") && v.endsWith("]");
    }

    // 将 self 生成的关键字渲染成 SQL 语句.
    public String to_sql(int op) {
        StringBuilder sb = new StringBuilder();

        int i = 0;
        for (Condition k : this.kw_list) {
            // Any op other than AND joins with or. For example, stored (name, '%ab%', LIKE) and
            // (age, '3', GT) joined with AND give name like '%ab%' and age > '3'.
            if (i > 0) {
                if (op == AND)
                    sb.append(" and ");
                else
                    sb.append(" or ");
            }
            sb.append(k.column);
            if (k.op == EQUAL) {
                sb.append(" = ");

            } else if (k.op == LIKE) {
                sb.append(" like ");

            } else if (k.op == PRE_LIKE) {
                sb.append(" like ");

            } else if (k.op == POST_LIKE) {
                sb.append(" like ");
            } else if (k.op == GT) {
                sb.append(" > ");
            } else if (k.op == GE) {
                sb.append(" >= ");
            } else if (k.op == LT) {
                sb.append(" < ");
            } else if (k.op == LE) {
                sb.append(" <= ");
            }
            // For an op outside 1 to 8 no operator is appended, so the value follows the column
            // directly.
            sb.append(k.value);
            i ++;
        }

        // An empty list yields an empty string.
        return sb.toString().trim();
    }

}

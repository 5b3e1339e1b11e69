package database.lib;

import java.util.BitSet;

/**
 * Conversions between the DAOs' values and the text the databases store.
 */
public class Convert {

    public static boolean toBoolean(String s) {
        if (s == null) return false;
        s = s.trim();
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    // Flag columns hold 'TRUE' or 'FALSE'.
    public static String bool_to_str(boolean b) {
        return b ? "TRUE" : "FALSE";
    }

    // 0 when the text is not a number.
    public static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    // "3,7" sets bits 3 and 7; items that are not numbers are skipped.
    public static BitSet to_bitset(String list) {
        BitSet bs = new BitSet();
        if (list == null) return bs;
        for (String item : list.split(",")) {
            int i = toInt(item);
            if (i > 0) bs.set(i);
        }
        return bs;
    }

    // Row offset of a page (pages count from 1), never below 0.
    public static int offset(int limit, int page) {
        return Math.max(0, limit * (page - 1));
    }
}

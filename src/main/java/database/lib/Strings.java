package database.lib;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Null-safe text helpers shared by the DAOs and tools.
 */
public class Strings {

    // True for null or only white space.
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String join(Iterable<?> items, String sep) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            if (sb.length() > 0) sb.append(sep);
            sb.append(item);
        }
        return sb.toString();
    }

    public static String join(String[] items, String sep) {
        return items == null ? "" : String.join(sep, items);
    }

    public static String truncate(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }

    // Doubles single quotes so the text can stand inside a SQL literal.
    public static String escape(String s) {
        return s == null ? "" : s.replace("'", "''");
    }

    public static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    // Trims and collapses runs of white space to one space.
    public static String normalize(String s) {
        return trim(s).replaceAll("\\s+", " ");
    }

    public static String toStr(Object o) {
        return o == null ? "" : o.toString();
    }

    // Items of a that are not in b, in a's order.
    public static <T> List<T> difference(Collection<T> a, Collection<T> b) {
        List<T> list = new ArrayList<>(a);
        list.removeAll(b);
        return list;
    }

    // A SHA-1 hex digest: 40 hex digits.
    public static boolean isHashed(String s) {
        return s != null && s.matches("[0-9a-fA-F]{40}");
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // Items of array a that are not in array b, in a's order.
    public static <T> List<T> difference(T[] a, T[] b) {
        return difference(java.util.Arrays.asList(a), java.util.Arrays.asList(b));
    }
}

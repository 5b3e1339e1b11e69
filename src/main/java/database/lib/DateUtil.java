package database.lib;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date text helpers; a value that does not parse comes back as "".
 */
public class DateUtil {

    public static String convert(String fromPattern, String toPattern, String value) {
        return convertLocale(fromPattern, toPattern, value, Locale.getDefault());
    }

    public static String convertLocale(String fromPattern, String toPattern, String value, Locale locale) {
        try {
            Date d = new SimpleDateFormat(fromPattern).parse(value);
            return new SimpleDateFormat(toPattern, locale).format(d);
        } catch (Exception e) {
            return "";
        }
    }

    public static String formatNow(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    // Now moved by the given seconds.
    public static String offset(String pattern, long seconds) {
        return new SimpleDateFormat(pattern).format(new Date(System.currentTimeMillis() + seconds * 1000));
    }

    // The value moved by the given seconds, on a clock with no daylight saving (a day is 86400).
    public static String offset(String pattern, String value, long seconds) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.format(new Date(f.parse(value).getTime() + seconds * 1000));
        } catch (Exception e) {
            return "";
        }
    }

    // cnt dates from start, step seconds apart.
    public static String[] dateStrings(String pattern, String start, long step, int cnt) {
        String[] a = new String[cnt];
        for (int i = 0; i < cnt; i++) {
            a[i] = offset(pattern, start, step * i);
        }
        return a;
    }

    // Dates from start up to end (excluded), step seconds apart, with no daylight saving.
    public static String[] listDates(String pattern, String start, String end, long step) {
        List<String> list = new ArrayList<>();
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            long e = f.parse(end).getTime();
            for (long t = f.parse(start).getTime(); t < e; t += step * 1000) {
                list.add(f.format(new Date(t)));
            }
        } catch (Exception e) {
        }
        return list.toArray(new String[0]);
    }
}

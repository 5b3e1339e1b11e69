package app;

/**
 * Base query of the netflow search. Ends in a where clause, so callers append " and ..."
 * conditions on the netflow columns.
 */
public class SqlUtil {

    public static String where() {
        return "select * from netflow where 1 = 1";
    }
}

package app;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nxd.lib.Database;

/**
 * Opens the embedded H2 databases under &lt;home&gt;/db. The first use of each database in a run
 * creates its tables from src/main/resources/db/&lt;name&gt;.sql.
 *
 * H2 reads a bare <code>user</code> in an expression as CURRENT_USER even with NON_KEYWORDS=USER,
 * so the connections handed out quote it as the identifier "USER" (the table and the columns
 * named user) before H2 parses a statement.
 */
public class DbHelper {

    private static final DbHelper instance = new DbHelper();
    private final Set<String> created = new HashSet<>();

    public static DbHelper getInstance() {
        return instance;
    }

    public Database getDbConfig() {
        return open("config");
    }

    public Database getDbTrafficConfig() {
        return open("traffic");
    }

    public Database getDbBlacklistConfig() {
        return open("blacklist");
    }

    public Database getDbLocalConfig() {
        return open("local");
    }

    public Database getDbJahasConfig() {
        return open("jahaslist");
    }

    private static final Pattern USER = Pattern.compile("'(?:[^']|'')*'|(?<![\\w.\"])(?i:user)(?![\\w\"(])");

    private Database open(String name) {
        String path = new File(AppPaths.home, "db/" + name).getAbsolutePath();
        Database db = new Database();
        try {
            Connection conn = DriverManager.getConnection("jdbc:h2:" + path + ";NON_KEYWORDS=USER;DB_CLOSE_DELAY=-1", "sa", "");
            db.setConnection(quoteUser(conn, Connection.class));
        } catch (Exception e) {
            db.logError(e);
        }
        synchronized (created) {
            if (!created.contains(name) && db.update("runscript from 'classpath:/db/" + name + ".sql'")) {
                created.add(name);
            }
        }
        return db;
    }

    static String quoteUser(String sql) {
        Matcher m = USER.matcher(sql);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, m.group().startsWith("'") ? Matcher.quoteReplacement(m.group()) : "\"USER\"");
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // Wraps a connection or statement so that the SQL text passed to it has user quoted.
    @SuppressWarnings("unchecked")
    private static <T> T quoteUser(T target, Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (args != null && args[0] instanceof String && method.getName().matches("prepare.*|execute.*|addBatch")) {
                args[0] = quoteUser((String) args[0]);
            }
            try {
                Object result = method.invoke(target, args);
                return method.getName().equals("createStatement") ? quoteUser((Statement) result, Statement.class) : result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }
}

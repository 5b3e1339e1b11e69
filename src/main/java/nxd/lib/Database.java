/*
 * Wraps one JDBC connection and turns failures into default return values, so callers check
 * results instead of catching exceptions. Connection setup fills the shared connection and
 * connected flag, and queryTimeout is applied to each statement made afterwards. Updates go
 * through createStatement, while single-value reads go through query and then the Query helper,
 * and each one closes its own statement or query. A query timeout during an update, a failed
 * updateOrThrow and each updateAndClose call close the whole connection, so later calls need a
 * fresh connect or setConnection.
 */
package nxd.lib;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLTimeoutException;
import java.sql.Statement;

import database.lib.Convert;

public class Database implements AutoCloseable {

    public Connection connection = null;
    /**
     * Timeout in seconds passed to setQueryTimeout on every statement this class creates; 0 means
     * no limit under JDBC, and close resets it to 0.
     */
    public int queryTimeout = 0;
    public boolean debug = false;
    /**
     * Set by connect and setConnection and cleared by close; isClosed reads it to skip the probe
     * query when no connection was made.
     */
    private boolean connected = false;



    public Database() {
    }

    public Database(boolean debug) {
        this.debug = debug;
    }

    /**
     * Loads the driver class by name before asking DriverManager for a connection; any failure is
     * logged and gives false, and the connected flag keeps its earlier value.
     */
    public boolean connect(String driver, String url, String user, String password) {
        try {
            Class.forName(driver);
            connection = DriverManager.getConnection(url, user, password);
            connected = true;
            return true;
        } catch (Exception e) {
            logError(e);
        }

        return false;
    }

    public boolean connectWithTimeout(String driver, String url, String user, String password, int timeout) {
        // The timeout is stored before connecting, so it stays set even when the connection
        // attempt fails.
        queryTimeout = timeout;
        return connect(driver, url, user, password);
    }

    /**
     * Takes a connection opened elsewhere and marks it as connected without testing it.
     */
    public void setConnection(Connection connection) {
        this.connection = connection;
        connected = true;
    }

    @Override
    public void close() {
        if (connection != null) {
            try {
                // Errors while closing are ignored so that the fields below are always reset.
                connection.close();
            } catch (Exception e) {
            }
            connection = null;
        }
        connected = false;
        queryTimeout = 0;
    }

    public void logError(Exception e) {
        if (debug) System.out.println(e);
    }

    // Probes the connection with a trivial query
    public boolean isClosed() {
        if (!connected) return true;
        // queryInt returns 0 on any error, so a failed or unexpected probe reports the connection
        // as closed.
        return queryInt("select 1") != 1;
    }

    public void setAutoCommit(boolean autoCommit) {
        try {
            connection.setAutoCommit(autoCommit);
        } catch (Exception e) {
        }
    }

    public void commit() {
        try {
            connection.commit();
        } catch (Exception e) {
            logError(e);
        }
    }

    public void rollback() {
        try {
            connection.rollback();
        } catch (Exception e) {
            logError(e);
        }
    }

    public PreparedStatement prepareStatement(String sql) {
        PreparedStatement statement = null;

        try {
            statement = connection.prepareStatement(sql);
            statement.setQueryTimeout(queryTimeout);
        } catch (Exception e) {
            logError(e);
        }

        return statement;
    }

    /**
     * A non-null params array, even an empty one, gives a PreparedStatement with each element
     * bound to the 1-based parameter index. A null array gives a plain Statement that runs the SQL
     * later. Any error is logged and yields null.
     */
    public Statement createStatement(String sql, Object[] params) {
        Statement statement = null;
        PreparedStatement prepstatement = null;

        try {
            if (params != null) {
                prepstatement = connection.prepareStatement(sql);
                prepstatement.setQueryTimeout(queryTimeout);

                for (int i = 0; i < params.length; i++) {
                    prepstatement.setObject(i + 1, params[i]);
                }

                return prepstatement;
            }

            statement = connection.createStatement();
            statement.setQueryTimeout(queryTimeout);
        } catch (Exception e) {
            logError(e);
            return null;
        }

        return statement;
    }

    public boolean update(String sql, Object... params) {
        Statement statement = null;

        try {
            statement = createStatement(sql, params);

            // The same null check as in createStatement, so the cast matches the kind of statement
            // it built. If createStatement returned null, the call below throws and the general
            // handler returns false.
            if (params != null) {
                ((PreparedStatement)statement).executeUpdate();
                return true;
            }

            statement.executeUpdate(sql);
            return true;
        } catch (SQLTimeoutException e) {
            logError(e);
            // A timeout closes the whole connection, not just this statement, so later calls fail
            // until the caller reconnects.
            close();
        }
        catch (Exception e) {
            logError(e);
        }
        finally {
            // Runs on every path, including the early returns, so no statement stays open.
            if (statement != null) try { statement.close(); } catch (Exception e) {}
        }

        return false;
    }

    public boolean update(String sql) {
        // The null array selects the plain Statement path in createStatement.
        return update(sql, null);
    }

    public void updateOrThrow(String sql, Object[] params) throws Exception {
        if (update(sql, params) == false) {
            // The connection is closed before the exception, so the caller has to reconnect before
            // using this object again.
            close();
            throw new Exception("DB error!");
        }
    }

    public void updateOrThrow(String sql) throws Exception {
        if (update(sql, null) == false) {
            close();
            throw new Exception("DB error!");
        }
    }

    public boolean updateAndClose(String sql, Object[] params) {
        boolean ok = update(sql, params);
        // Closes the connection whether or not the update succeeded.
        close();
        return ok;
    }

    public boolean updateAndClose(String sql) {
        boolean ok = update(sql, null);
        close();
        return ok;
    }

    public String queryString(String sql, Object[] params) {
        String value = "";

        try {
            // query returns null when the query is not valid; try-with-resources accepts null, and
            // the getString call that follows then throws, which is caught so the method returns
            // the empty string.
            try (Query query = query(sql, params)) {
                value = query.getString(1);
            }
        } catch (Exception e) {
        }

        return value;
    }

    public String queryString(String sql) {
        return queryString(sql, null);
    }

    public boolean queryFlag(String sql) {
        return Convert.toBoolean(queryString(sql, null));
    }

    public int queryInt(String sql, Object... params) {
        // Each typed query method returns a fixed default when the query fails or gives no value:
        // 0 here, "" for strings, false for booleans and null for objects.
        int value = 0;

        try {
            try (Query query = query(sql, params)) {
                value = query.getInt(1);
            }
        } catch (Exception e) {
        }

        return value;
    }

    public int queryInt(String sql) {
        return queryInt(sql, null);
    }

    public long queryLong(String sql, Object[] params) {
        long value = 0;

        try {
            try (Query query = query(sql, params)) {
                value = query.getLong(1);
            }
        } catch (Exception e) {
        }

        return value;
    }

    public long queryLong(String sql) {
        return queryLong(sql, null);
    }

    public boolean queryBoolean(String sql, Object[] params) {
        boolean value = false;

        try {
            try (Query query = query(sql, params)) {
                value = query.getBoolean(1);
            }
        } catch (Exception e) {
        }

        return value;
    }

    public boolean queryBoolean(String sql) {
        return queryBoolean(sql, null);
    }

    public Object queryObject(String sql, Object[] params) {
        Object value = null;

        try {
            try (Query query = query(sql, params)) {
                value = query.getObject(1);
            }
        } catch (Exception e) {
        }

        return value;
    }

    public Object queryObject(String sql) {
        return queryObject(sql, null);
    }

    public Query executeQuery(String sql, Object... params) {
        Query query = new Query(this);
        // The Query is returned even if execution failed; only query() checks isValid.
        query.execute(sql, params);
        return query;
    }

    public Query newQuery(String sql) {
        Query query = new Query(this);
        // Only stores the SQL and does not run it, so the Query is not executed here.
        query.setSql(sql);
        return query;
    }

    public Query query(String sql) {
        Query query = newQuery(sql);
        // An invalid query is closed here and replaced by null, so callers never receive a query
        // in a failed state.
        if (query.isValid() == false) {
            query.close();
            return null;
        }

        return query;
    }

    public Query query(String sql, Object... params) {
        Query query = executeQuery(sql, params);
        if (query.isValid() == false) {
            query.close();
            return null;
        }

        return query;
    }

}

/*
 * Wraps one JDBC statement and its result set for a Database, so a query can be run and its rows
 * read one at a time. execute gets the statement from database.createStatement and runs it, as a
 * PreparedStatement when params is given or with the SQL text otherwise. Callers then move with
 * next or isValid before reading columns. The getters catch failures, log them through database,
 * and return "", 0, false or null instead. close releases both handles and resets them, so calling
 * it again does nothing.
 */
package nxd.lib;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLTimeoutException;
import java.sql.Statement;

import database.lib.Convert;

public class Query implements AutoCloseable {
  private Database    database  = null;
  private Statement   statement = null;
  public ResultSet    resultSet = null;

  public Query(Database database) {
    this.database = database;
  }

  /**
   * Returns true once the query has run. On any failure it releases this query's handles and
   * returns false.
   */
  public boolean execute(String sql,Object[] params) {
    try {
      statement = database.createStatement(sql,params);
      if (params != null) {
        // This cast assumes createStatement returns a PreparedStatement whenever params is
        // non-null. If not, the generic catch below returns false.
        resultSet = ((PreparedStatement)statement).executeQuery();
        return true;
      }

      resultSet = statement.executeQuery(sql);
      return true;
    }
    catch (SQLTimeoutException sqlte) {
      close();
      // A timeout also closes the whole Database, not just this query.
      database.close();
    }
    catch (Exception e) { close(); }

    return false;
  }

  public boolean execute(String sql) {
    return execute(sql,null);
  }

  // Runs the statement without parameters.
  public boolean setSql(String sql) {
    return execute(sql);
  }

  /**
   * Moves to the first row and says whether there is one; false after a failed statement.
   */
  public boolean isValid() {
    return next();
  }

  @Override
  public void close() {
    // The result set is closed before its statement. Close errors are ignored, so the statement is
    // still released.
    if (resultSet != null) {
      try {
        resultSet.close();
      }
      catch (Exception e) {
        ;
      }

      resultSet = null;
    }

    if (statement != null) {
      try {
        statement.close();
      }
      catch (Exception e) {
        ;
      }

      statement = null;
    }
  }

  public boolean next() {
    try {
      // Before a successful execute, resultSet is null. The exception is caught, close runs, and
      // false is returned.
      return resultSet.next();
    }
    catch (Exception e) { close(); }

    return false;
  }

  public String getString(String name) {
    String str = "";

    try {
      str = resultSet.getString(name);
      // SQL NULL becomes "", so callers cannot tell it from an empty value.
      if (str == null) str = "";
    }
    catch (Exception e) {
      database.logError(e);
    }

    return str;
  }

  public String getString(int idx) {
    String str = "";

    try {
      str = resultSet.getString(idx);
      if (str == null) str = "";
    }
    catch (Exception e) {
      database.logError(e);
    }

    return str;
  }

  public int getInt(String name) {
    int v = 0;

    try {
      // A SQL NULL and a read error both yield 0.
      v = resultSet.getInt(name);
    }
    catch (Exception e) {
      database.logError(e);
    }

    return v;
  }

  public int getInt(int idx) {
    int v = 0;

    try {
      v = resultSet.getInt(idx);
    }
    catch (Exception e) {
      database.logError(e);
    }

    return v;
  }

  public long getLong(String name) {
    long v = 0L;

    try {
      v = resultSet.getLong(name);
    }
    catch (Exception e) {
      database.logError(e);
    }

    return v;
  }

  public long getLong(int idx) {
    long v = 0L;

    try {
      v = resultSet.getLong(idx);
    }
    catch (Exception e) {
      database.logError(e);
    }

    return v;
  }

  public boolean getBoolean(String name) {
    boolean v = false;

    try {
      v = resultSet.getBoolean(name);
    }
    catch (Exception e) {
      database.logError(e);
    }

    return v;
  }

  public boolean getBoolean(int idx) {
    boolean v = false;

    try {
      v = resultSet.getBoolean(idx);
    }
    catch (Exception e) {
      database.logError(e);
    }

    return v;
  }

  public Object getObject(String name) {
    Object o = null;

    try {
      o = resultSet.getObject(name);
    }
    catch (Exception e) {
      database.logError(e);
    }

    return o;
  }

  public Object getObject(int idx) {
    Object o = null;

    try {
      o = resultSet.getObject(idx);
    }
    catch (Exception e) {
      database.logError(e);
    }

    return o;
  }

  // Reads the column as a string and interprets that text as a boolean.
  public boolean isTrue(String name) {
    // A NULL column reaches Convert as "".
    return (Convert.toBoolean(getString(name)));
  }
}

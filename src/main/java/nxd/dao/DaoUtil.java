/*
 * Static helpers for the DAO layer that hand out configured Database objects with a 120 query
 * timeout and run fixed SQL against them. The query methods get a Database from one of the get_db_
 * helpers, read or change rows, then close the result and the database before returning. They read
 * policies and log users, build the classifier rule SQL, and delete link rows whose parent rows
 * are gone. Category lookups are passed on to JahasCategory.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.DbHelper;
import nxd.data.PolicyData;
import nxd.jahas.JahasCategory;
import nxd.lib.Database;
import nxd.lib.Query;

class DaoUtil {

  /**
   * Sets queryTimeout to 120 on the config Database from DbHelper; the other get_db_ helpers below
   * do the same for their own database, and callers close what they get.
   */
  public static Database get_db_cfg() {
    Database db = DbHelper.getInstance().getDbConfig();
    db.queryTimeout = 120;
    return db;
  }

  public static Database get_db_traffic() {
    Database db = DbHelper.getInstance().getDbTrafficConfig();
    db.queryTimeout = 120;
    return db;
  }

  public static Database get_db_blacklist() {
    Database db = DbHelper.getInstance().getDbBlacklistConfig();
    db.queryTimeout = 120;
    return db;
  }

  public static Database get_db_local() {
    Database db = DbHelper.getInstance().getDbLocalConfig();
    db.queryTimeout = 120;
    return db;
  }

  public static Database get_db_jahaslist() {
    Database db = DbHelper.getInstance().getDbJahasConfig();
    db.queryTimeout = 120;
    return db;
  }

  /**
   * Maps every policy id to its name; a repeated id keeps the last row read, and a HashMap keeps
   * no order.
   */
  public static Map<Integer, String> get_policy_id_name_map() {
    Map<Integer, String> map = new HashMap<>();
    Database db = get_db_cfg();
    String sql = String.format("select * from policy");
    Query rs = db.executeQuery(sql);
    while (rs.next()) {
      int id = rs.getInt("id");
      String name = rs.getString("name");
      map.put(id, name);
    }
    rs.close();
    db.close();
    return map;
  }

  /**
   * Returns the policies linked to wh_id through wh_policy, or through whkw_policy with wh_id used
   * as whkw_id when is_keyword is true. The LinkedHashMap keeps the SQL order: higher system_flag
   * first, then names compared in lower case. Only id and name are copied into PolicyData;
   * system_flag is selected for sorting alone.
   */
  public static Map<Integer, PolicyData> get_applied_policy_map(int wh_id, boolean is_keyword) {
    Map<Integer, PolicyData> map = new LinkedHashMap<>();
    String base = "select id, name, system_flag from policy where " +
        "id in (" +
        "select policy_id from wh_policy where wh_id = ?" +
        ")";
    String sql = base + " order by system_flag desc, lower(name)";
    // Both base and sql are rebuilt here, so the keyword query fully replaces the whitelist one.
    if (is_keyword) {
      base = "select id, name, system_flag from policy where " +
          "id in (" +
          "select policy_id from whkw_policy where whkw_id = ?" +
          ")";
      sql = base + " order by system_flag desc, lower(name)";
    }
    Database db = get_db_cfg();
    Query rs = db.executeQuery(sql, new Object[]{wh_id});
    while (rs.next()) {
      PolicyData data = new PolicyData();
      data.id = rs.getInt("id");
      data.name = rs.getString("name");
      map.put(data.id, data);
    }
    rs.close();
    db.close();
    return map;
  }

  public static int select_log_user_id(String user) {
    Database dbTraffic = get_db_traffic();
    // When a user name appears more than once, the row with the highest id is taken.
    String sql = "select id from log_user where user = ? order by id desc limit 1";
    int id = dbTraffic.queryInt(sql, new Object[]{user});
    dbTraffic.close();
    return id;
  }

  /**
   * Returns false when any of the four deletes throws; the deletes after it are then skipped, and
   * the database is closed in both cases.
   */
  public static boolean delete_orphan() {
    boolean result = true;
    Database dbcfg = get_db_cfg();
    try {
      String sql = "delete from user_grp where " +
          "user_id not in (select id from user)" +
          " or " +
          "grp_id not in (select id from grp)";
      dbcfg.update(sql);

      sql = "delete from user_ip where " +
          "user_id not in (select id from user)";
      dbcfg.update(sql);

      sql = "delete from wh_policy where " +
          "wh_id not in (select id from whitelist)" +
          " or " +
          "policy_id not in (select id from policy)";
      dbcfg.update(sql);

      sql = "delete from whkw_policy where " +
          "whkw_id not in (select id from whitelist_kw)" +
          " or " +
          "policy_id not in (select id from policy)";
      dbcfg.update(sql);
    } catch (Exception e) {
      result = false;
    } finally {
      dbcfg.close();
    }
    return result;
  }

  public static List<String> get_log_user_list() {
    List<String> users = new ArrayList<>();
    List<String> numericUsers = new ArrayList<>();
    String col_user = "user";
    Database dbtraffic = get_db_traffic();
    String sql = "select " + col_user + " from log_user order by lower(" + col_user + ")";
    Query rs = dbtraffic.executeQuery(sql);
    while (rs.next()) {
      String user = rs.getString(col_user);
      // users starting with a number and a dot are listed last
      if (user.matches("^\\d+\\..+")) {
        numericUsers.add(user);
      } else {
        users.add(user);
      }
    }
    rs.close();
    dbtraffic.close();
    users.addAll(numericUsers);
    return users;
  }

  public static Map<Integer, String> get_jahas_category_map() {
    return JahasCategory.getMap();
  }

  public static String get_jahas_category_name(int cat_id) {
    return JahasCategory.getName(cat_id);
  }

  /**
   * The classifier rules with the name of their category from category_system.
   */
  public static String classifier_ruleset_sql() {
    // The left join keeps rules whose category_id has no category_system row, with category_name
    // then null.
    return "select a.id id, a.target target, a.keyword keyword, a.points points, a.hits hits,"
        + " a.category_id category_id, b.name category_name"
        + " from classifier_ruleset a left join category_system b on a.category_id = b.id";
  }

}

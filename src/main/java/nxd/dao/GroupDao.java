/*
 * Reads and writes groups in the grp table and their user memberships in user_grp, opening a
 * Database from DaoUtil for each query and closing it before returning. Counting and listing share
 * the keyword filter held in the inherited search_option, and listing pages with the inherited
 * limit and page. Each mapped group is filled with policy names, member users and a list of
 * user-group pairings, so every mapped row runs further queries. Successful writes clear the "grp"
 * and/or "user" cache entries, and membership changes are refused for groups whose ldap_id is
 * above zero.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nxd.data.GroupData;
import nxd.data.GroupUserRelationData;
import nxd.data.UserData;
import nxd.lib.Database;
import nxd.lib.Query;
import database.lib.Strings;
import database.lib.Convert;

public class GroupDao extends FirstDao {
    /**
     * Policy id to name lookup, loaded on first use by mapGroup and then kept for the life of this
     * object.
     */
    private Map<Integer, String> policyIdNameMap = null;

    /**
     * Returns an empty string when search_option yields no SQL, so unfiltered queries get no bare
     * "where". The same clause feeds select_count and select_list, which keeps the count in step
     * with the listed rows.
     */
    private String buildWhereClause() {
        String wc = search_option.to_sql(SearchOption.OR);
        if (Strings.isEmpty(wc)) {
            return "";
        }
        return " where " + wc;
    }

    /**
     * Only the first call on an empty search_option takes effect, and later keywords are ignored.
     * The one keyword is matched with LIKE against both name and description, and buildWhereClause
     * joins those conditions with SearchOption.OR.
     */
    public void add_kw(String kw) {
        if (this.search_option.size() > 0) {
            return;
        }
        this.search_option.add_kw("name", kw, SearchOption.LIKE);
        this.search_option.add_kw("description", kw, SearchOption.LIKE);
    }

    public int select_count() {
        String wc = buildWhereClause();
        Database db = DaoUtil.get_db_cfg();
        int count = db.queryInt("select count(*) from grp" + wc);
        db.close();

        return count;
    }

    /**
     * A group counts as LDAP-imported when its ldap_id is above zero. An unknown id gives a count
     * of 0 and so false.
     */
    private boolean isLdapGroup(int id) {
        Database db = DaoUtil.get_db_cfg();
        int count = db.queryInt(
                "select count(*) from grp where id = ? and ldap_id > 0", new Object[]{id});
        db.close();

        return count > 0;
    }

    /**
     * Lists users with ldap_id 0 who are not linked to group_id, each paired with a group name.
     * The inner union takes users in no group, with an empty group name, plus users in groups
     * whose ldap_id is 0, with that group's name. The outer filter then drops anyone already
     * linked to group_id.
     */
    private List<GroupUserRelationData> loadGroupUserRelations(int group_id) {
        Database db = DaoUtil.get_db_cfg();
        List<GroupUserRelationData> list = new ArrayList<>();

        String sql = "select * from (";
        sql += "select id, name, '' grp from user where ldap_id = 0 and id not in (select user_id from user_grp)";
        sql += " union";
        sql += " select a.id id, a.name name, b.name grp";
        sql += " from user a, grp b, user_grp c";
        sql += " where a.id = c.user_id and b.id = c.grp_id";
        sql += " and a.ldap_id = 0 and b.ldap_id = 0";
        sql += ")";
        sql += " where id not in (select user_id from user_grp where grp_id = ?)";

        Query rs = db.executeQuery(sql, new Object[]{group_id});

        while (rs.next()) {
            GroupUserRelationData data = new GroupUserRelationData();
            data.user_id = rs.getInt("id");
            data.group_id = group_id;
            data.user_name = rs.getString("name");
            data.group_name = rs.getString("grp");
            list.add(data);
        }

        rs.close();
        db.close();

        return list;
    }

    /**
     * Returns the group's members sorted case-insensitively by name, filling only id and name of
     * each UserData.
     */
    private List<UserData> loadGroupUsers(int id) {
        Database db = DaoUtil.get_db_cfg();
        List<UserData> list = new ArrayList<>();

        String sql = "select * from user where id in(select";
        sql += " user_id from user_grp where grp_id = ?) order by lower(name)";
        Query rs = db.executeQuery(sql, new Object[]{id});

        while (rs.next()) {
            UserData data = new UserData();
            data.id = rs.getInt("id");
            data.name = rs.getString("name");
            list.add(data);
        }

        rs.close();
        db.close();

        return list;
    }

    /**
     * Runs the same query as loadGroupUsers but keeps only the id column as strings, so it can be
     * compared with the ids split from new_user_ids in saveGroupUsers.
     */
    private String[] loadUserIds(int id) {
        Database db = DaoUtil.get_db_cfg();
        List<String> list = new ArrayList<>();

        String sql = "select * from user where id in(select";
        sql += " user_id from user_grp where grp_id = ?) order by lower(name)";
        Query rs = db.executeQuery(sql, new Object[]{id});

        while (rs.next()) {
            list.add(rs.getString("id"));
        }

        rs.close();
        db.close();

        return list.toArray(new String[0]);
    }

    /**
     * Checks only the name, in the order length, characters, duplicate. The first failing check
     * logs its message and stops.
     */
    private boolean validateGroup(GroupData data) {
        if (!ParamTest.is_valid_name_len(data.name)) {
            this.log.error(ParamTest.ERR_NAME_LEN);
            return false;
        }
        if (!ParamTest.is_valid_name_char(data.name)) {
            this.log.error("Only alphabet, number, underscore allowed in name!");
            return false;
        }
        if (ParamTest.is_dup_group(data.name)) {
            this.log.error("Group already exists!");
            return false;
        }

        return true;
    }

    public boolean insert(GroupData data) {
        // Sanitizing before validateGroup means the checks and the insert see the same values.
        data.sanitize();

        if (!validateGroup(data)) {
            return false;
        }

        Database db = DaoUtil.get_db_cfg();
        if (!db.update("insert into grp(name, description) values(?, ?)",
                        new Object[]{data.name, data.description})) {
            this.log.error("DB error!");
            db.close();
            return false;
        }
        db.close();

        this.cache.clear("grp");

        return true;
    }

    /**
     * Rewrites the membership of group id to match new_user_ids, a comma-separated list of user
     * ids.
     */
    private boolean saveGroupUsers(int id, String new_user_ids) {
        String[] new_users = new String[0];

        // Splitting an empty string yields one empty element rather than none, so this guard makes
        // "" mean no users. For example, "2,3" gives "2" and "3".
        if (new_user_ids.length() > 0) {
            new_users = new_user_ids .split(",");
        }

        String[] old_users = loadUserIds(id);

        Database db = DaoUtil.get_db_cfg();

        // Rows are deleted for the ids Strings.difference yields from old against new, then
        // inserted for the ids it yields from new against old.
        for (String user : Strings.difference(old_users, new_users)) {
            db.update("delete from user_grp where user_id = ? and grp_id = ?", new Object[]{user, Integer.valueOf(id)});
        }

        for (String user : Strings.difference(new_users, old_users)) {
            db.update("insert into user_grp(user_id, grp_id) values(?, ?)", new Object[]{user, Integer.valueOf(id)});
        }

        // Both placeholders are bound to id. If user 5 is linked to groups 3 and 7 and id is 3,
        // the row for group 7 is removed. Only this statement's result decides the return value.
        String sql = "delete from user_grp where user_id in(";
        sql += "select user_id from user_grp where grp_id = ?";
        sql += ") and grp_id <> ?";  // remove multiple group relations
        if (!db.update(sql, new Object[]{id, id})) {
            this.log.error("DB error!");
            db.close();
            return false;
        }
        db.close();

        return true;
    }

    /**
     * Name, ldap_id and members are left unchanged here, so no name validation runs. Both caches
     * are cleared only after the single update succeeds.
     */
    public boolean update(GroupData data) {
        data.sanitize();

        Database db = DaoUtil.get_db_cfg();
        if (!db.update("update grp set description = ?, policy_id = ?, ft_policy_id = ?, ft_stime = ?, ft_etime = ? where id = ?",
                new Object[]{data.description, data.policy_id, data.ft_policy_id, data.ft_stime, data.ft_etime, data.id})) {
            this.log.error("DB error!");
            db.close();
            return false;
        }
        db.close();

        this.cache.clear("grp");
        this.cache.clear("user");

        return true;
    }

    /**
     * Membership of LDAP-imported groups cannot be changed here. The user cache is cleared only
     * after saveGroupUsers succeeds.
     */
    public boolean move_user(int id, String new_user_ids) {
        if (isLdapGroup(id)) {
            this.log.error("LDAP imported group!");
            return false;
        }

        if (!saveGroupUsers(id, new_user_ids)) {
            return false;
        }

        this.cache.clear("user");

        return true;
    }

    /**
     * Relations are removed before the group row. An exception from either statement returns
     * false, while finally still closes the connection. DaoUtil.delete_orphan must then succeed
     * before the caches are cleared.
     */
    public boolean delete(int id) {
        Database db = DaoUtil.get_db_cfg();

        try {
            db.updateOrThrow("delete from user_grp where grp_id = ?", new Object[]{Integer.valueOf(id)});
            db.updateOrThrow("delete from grp where id = ?", new Object[]{Integer.valueOf(id)});
        } catch (Exception e) {
            this.log.error("DB error!");
            return false;
        } finally {
            db.close();
        }

        if (!DaoUtil.delete_orphan()) {
            this.log.error("DB error!");
            return false;
        }

        this.cache.clear("grp");
        this.cache.clear("user");

        return true;
    }

    /**
     * Reads the current row of rs without moving it, so the caller positions it first.
     */
    private GroupData mapGroup(Query rs) {
        if (this.policyIdNameMap == null) {
            this.policyIdNameMap = DaoUtil.get_policy_id_name_map();
        }

        GroupData data = new GroupData();
        data.id = rs.getInt("id");
        data.name = rs.getString("name");
        data.description = rs.getString("description");
        data.policy_id = rs.getInt("policy_id");
        data.ft_policy_id = rs.getInt("ft_policy_id");
        data.ldap_id = rs.getInt("ldap_id");
        data.ft_stime = rs.getString("ft_stime");
        data.ft_etime = rs.getString("ft_etime");

        // Policy ids with no entry in the map give null here, which is passed to Strings.toStr
        // rather than stored directly.
        data.policy_name = Strings.toStr(this.policyIdNameMap.get(data.policy_id));
        data.ft_policy_name = Strings.toStr(this.policyIdNameMap.get(data.ft_policy_id));

        // These two queries run for each mapped group, so select_list issues two extra queries per
        // listed row.
        data.user_list = loadGroupUsers(data.id);
        data.group_user_relation_list = loadGroupUserRelations(data.id);

        return data;
    }

    /**
     * Returns null when db.query gives null. Otherwise it maps rs as returned, without calling
     * next.
     */
    private GroupData queryGroup(String sql, Object[] args) {
        Database db = DaoUtil.get_db_cfg();
        Query rs = db.query(sql, args);
        if (rs == null) {
            db.close();
            return null;
        }

        GroupData data = mapGroup(rs);

        rs.close();
        db.close();

        return data;
    }

    public GroupData select_one(int id) {
        return queryGroup("select * from grp where id = ?", new Object[]{id});
    }

    /**
     * Returns one page of groups, filtered by buildWhereClause and ordered case-insensitively by
     * name.
     */
    public List<GroupData> select_list() {
        String wc = buildWhereClause();
        // For example, with limit 20 and page 3, Convert.offset gives 40, producing
        // "limit 40, 20".
        int from = Convert.offset(limit, page);
        List<GroupData> list = new ArrayList<>();

        String sql = "select * from grp";
        sql += wc;
        sql += String.format(" order by lower(name) limit %s, %s", from,
                this.limit);

        Database db = DaoUtil.get_db_cfg();
        Query rs = db.executeQuery(sql);

        while (rs.next()) {
            list.add(mapGroup(rs));
        }

        rs.close();
        db.close();

        return list;
    }
}

/*
 * Reads and writes user accounts in the config database, along with each user's group memberships
 * and allowed IP ranges. For listing, add_kw fills two keyword filters, and buildWhereClause joins
 * matches in the user table with users who own a matching IP range. select_count and select_list
 * share that clause, and select_list pages with limit and page from the base class. buildUser
 * turns each row into a UserData, runs further queries for groups and IP ranges, and looks up
 * policy names in a map loaded once per instance. Each write method opens and closes its own
 * connection and clears the "user" cache after a successful write; insert, update and add_ip
 * validate their input first.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nxd.data.GroupData;
import nxd.data.UserData;
import nxd.data.UserIpData;
import nxd.lib.NetworkUtils;
import nxd.lib.Database;
import nxd.lib.Query;
import database.lib.TokenUtil;
import database.lib.Strings;
import database.lib.Convert;

import org.apache.commons.codec.digest.DigestUtils;

public class UserDao extends FirstDao {

	/**
	 * Second keyword filter, aimed at the user_ip columns; add_kw fills it alongside search_option
	 * so buildWhereClause can add a subquery on IP ranges.
	 */
	private SearchOption ipSearchOption = null;

	/**
	 * Map from policy id to name, filled on the first buildUser call and then reused for the life
	 * of this object.
	 */
	private Map<Integer, String> policyNames = null;

	public UserDao() {
		ipSearchOption = new SearchOption();
	}

	/**
	 * Adds the same keyword as a LIKE match on the user's name and description and on user_ip's
	 * start_ip and end_ip. If search_option already holds entries it returns without touching
	 * either filter, so only the first call on an empty filter takes effect.
	 */
	public void add_kw(String keywords) {
		if (search_option.size() > 0)
			return;
		search_option.add_kw("name", keywords, SearchOption.LIKE);
		search_option.add_kw("description", keywords, SearchOption.LIKE);
		ipSearchOption.add_kw("start_ip", keywords, SearchOption.LIKE);
		ipSearchOption.add_kw("end_ip", keywords, SearchOption.LIKE);
	}

	/**
	 * Returns the user's IP ranges ordered by id; an id with no ranges yields an empty list.
	 */
	private List<UserIpData> loadIpList(int id) {
		List<UserIpData> list = new ArrayList<UserIpData>();
		Database db = DaoUtil.get_db_cfg();
		String sql = "select * from user_ip where user_id = ? order by id";
		Query rs = db.executeQuery(sql, new Object[] { id });
		while (rs.next()) {
			UserIpData ipData = new UserIpData();
			ipData.id = rs.getInt("id");
			ipData.user_id = rs.getInt("user_id");
			ipData.start_ip = rs.getString("start_ip");
			ipData.end_ip = rs.getString("end_ip");
			list.add(ipData);
		}
		rs.close();
		db.close();
		return list;
	}

	/**
	 * Joins grp with the user_grp link table to list the user's groups, sorted by name ignoring
	 * case; only id and name are filled.
	 */
	private List<GroupData> loadGroups(int id) {
		List<GroupData> list = new ArrayList<GroupData>();
		Database db = DaoUtil.get_db_cfg();
		//@formatter:off
		String sql = new StringBuilder()
			.append("select a.id id, a.name name from grp a, user_grp b")
			.append(" where a.id = b.grp_id and user_id = ? order by lower(a.name)")
		.toString();
		//@formatter:on
		Query rs = db.executeQuery(sql, new Object[] { id });
		while (rs.next()) {
			GroupData g = new GroupData();
			g.id = rs.getInt("id");
			g.name = rs.getString("name");
			list.add(g);
		}
		rs.close();
		db.close();
		return list;
	}

	/**
	 * Returns an empty string when no keywords are set, so count and list then cover every user.
	 * Otherwise the user conditions are ORed with an id-in subquery on user_ip. A user matches if
	 * the name, the description, or the start or end IP of any of their ranges matches.
	 */
	private String buildWhereClause() {
		String whereSql = search_option.to_sql(SearchOption.OR);
		if (Strings.isEmpty(whereSql))
			return "";
		// users whose IP ranges match the keywords are included as well
		String ipSql = " or id in (select user_id from user_ip where " + ipSearchOption.to_sql(SearchOption.OR) + ")";
		return " where " + whereSql + ipSql;
	}

	/**
	 * Counts with the same clause select_list uses, so the total and the page contents agree.
	 */
	public int select_count() {
		String whereSql = buildWhereClause();
		String sql = "select count(*) from user" + whereSql;
		Database db = DaoUtil.get_db_cfg();
		int rowCount = db.queryInt(sql);
		db.close();
		return rowCount;
	}

	/**
	 * Maps the current row to a UserData. Policy names come from the lazily loaded map, and an id
	 * missing from it passes null to Strings.toStr. Each call runs two more queries, one for
	 * groups and one for IP ranges, so a page of 20 users costs 40 extra queries.
	 */
	private UserData buildUser(Query rs) {
		if (policyNames == null)
			policyNames = DaoUtil.get_policy_id_name_map();
		//@formatter:off
		UserData user = new UserData();
		user.id = rs.getInt("id");
		user.name = rs.getString("name");
		user.passwd = rs.getString("passwd");
		user.description = rs.getString("description");
		user.token = rs.getString("token");
		user.exp_date = rs.getString("exp_date");

		user.policy_id = rs.getInt("policy_id");
		user.ft_policy_id = rs.getInt("ft_policy_id");
		//@formatter:on

		user.policy_name = Strings.toStr(policyNames.get(user.policy_id));
		user.ft_policy_name = Strings.toStr(policyNames.get(user.ft_policy_id));

		user.ldap_id = rs.getInt("ldap_id");

		user.group_list = loadGroups(user.id);
		user.ip_list = loadIpList(user.id);
		return user;
	}

	public List<UserData> select_list() {
		String whereSql = buildWhereClause();
		// start is the row offset derived from limit and page, used as the first argument of
		// "limit start, count".
		int start = Convert.offset(limit, page);
		List<UserData> list = new ArrayList<UserData>();
		String sql = "select * from user" + whereSql;
		sql += String.format(" order by lower(name) limit %s, %s", start, limit);
		Database db = DaoUtil.get_db_cfg();
		Query rs = db.executeQuery(sql);
		while (rs.next()) {
			UserData user = buildUser(rs);
			list.add(user);
		}
		rs.close();
		db.close();
		return list;
	}

	/**
	 * Deletes the user's IP ranges and group links before the user row, so no user_ip or user_grp
	 * row is left pointing at the removed user. An exception stops the remaining deletes and
	 * returns false, and finally still closes the connection. delete_orphan then runs as a
	 * separate step; if it fails, false is returned and the cache is not cleared.
	 */
	public boolean delete(int id) {
		//@formatter:off
		Database db = DaoUtil.get_db_cfg();
		try {
			db.update("delete from user_ip where user_id = ?", new Object[] { id });
			db.update("delete from user_grp where user_id = ?", new Object[] { id });
			db.update("delete from user where id = ?", new Object[] { id });
		} catch (Exception e) {
			log.error("DB error!");
			return false;
		} finally {
			db.close();
		}
		//@formatter:on
		if (DaoUtil.delete_orphan() == false) {
			log.error("DB error!");
			return false;
		}
		cache.clear("user");
		return true;
	}

	/**
	 * Only a plain-text password goes through the length and ASCII checks; an empty or already
	 * hashed value skips them. A non-empty token must pass is_valid_token, while an empty token
	 * passes here.
	 */
	private boolean checkPasswd(UserData user) {
		if (Strings.isEmpty(user.passwd) == false && Strings.isHashed(user.passwd) == false) {
			if (ParamTest.is_valid_passwd_len(user.passwd) == false) {
				log.error(ParamTest.ERR_PASSWD_LEN);
				return false;
			}
			if (ParamTest.is_valid_passwd_char(user.passwd) == false) {
				log.error("Only ASCII character allowed in password!");
				return false;
			}
		}
		if (Strings.isEmpty(user.token) == false && ParamTest.is_valid_token(user.token) == false) {
			log.error("Not a valid token, only alphabet and number, length must be 8!");
			return false;
		}
		return true;
	}

	/**
	 * Full check for a new user: password and token first, then name length, allowed name
	 * characters, and last whether the name is already taken.
	 */
	private boolean validateUser(UserData user) {
		if (checkPasswd(user) == false)
			return false;
		if (ParamTest.is_valid_name_len(user.name) == false) {
			log.error(ParamTest.ERR_NAME_LEN);
			return false;
		}
		if (ParamTest.is_valid_username_char(user.name) == false) {
			log.error("Only alphabet, number, underscore allowed in name!");
			return false;
		}
		if (ParamTest.is_dup_user(user.name)) {
			log.error("User already exists!");
			return false;
		}
		return true;
	}

	/**
	 * Check used by update, which never writes the name, so the name rules and the duplicate check
	 * don't apply.
	 */
	private boolean checkData(UserData user) {
		return checkPasswd(user);
	}

	/**
	 * Sanitizes, validates the raw password, then stores it as a SHA-1 hex digest; a value that is
	 * already hashed is kept as is. An empty token is replaced by an 8-character one from
	 * TokenUtil before the insert.
	 */
	public boolean insert(UserData user) {
		user.sanitize();
		if (validateUser(user) == false)
			return false;
		if (Strings.isEmpty(user.passwd) == false && Strings.isHashed(user.passwd) == false)
			user.passwd = DigestUtils.shaHex(user.passwd);
		Database db = DaoUtil.get_db_cfg();
		if (Strings.isEmpty(user.token))
			user.token = TokenUtil.gen_token(db, 8);
		//@formatter:off
		String sql = new StringBuilder()
			.append("insert into user(name, passwd, description, policy_id, ft_policy_id, exp_date, token)")
			.append(" values(?, ?, ?, ?, ?, ?, ?)")
		.toString();
		Object[] params = {
			user.name,
			user.passwd,
			user.description,
			user.policy_id,
			user.ft_policy_id,
			user.exp_date,
			user.token
		};
		//@formatter:on
		if (db.update(sql, params) == false) {
			log.error("DB error!");
			db.close();
			return false;
		}
		db.close();

		cache.clear("user");
		return true;
	}

	/**
	 * A null result from db.query means no row, and the method then returns null. buildUser runs
	 * while this connection is open and opens its own connections for groups and IPs.
	 */
	private UserData selectUser(String sql, Object[] params) {
		Database db = DaoUtil.get_db_cfg();
		Query rs = db.query(sql, params);
		if (rs == null) {
			db.close();
			return null;
		}
		UserData user = buildUser(rs);
		rs.close();
		db.close();
		return user;
	}

	public UserData select_one(int id) { return selectUser("select * from user where id = ?", new Object[] { id }); }

	private boolean validateIpRange(UserIpData ipRange) {
		if (NetworkUtils.isIpv4(ipRange.start_ip) == false) {
			log.error("Invalid start IP!");
			return false;
		}
		if (Strings.isNotEmpty(ipRange.end_ip) && NetworkUtils.isIpv4(ipRange.end_ip) == false) {
			log.error("Invalid end IP!");
			return false;
		}
		if (NetworkUtils.isIpv4(ipRange.end_ip)) {
			long iStart = NetworkUtils.ipToLong(ipRange.start_ip);
			long iEnd = NetworkUtils.ipToLong(ipRange.end_ip);
			if (iStart > iEnd) {
				log.error("Start IP bigger than End IP : " + ipRange.start_ip);
				return false;
			}
		}
		return true;
	}

	/**
	 * Overwrites password, description, policies, expiry and token for the given id, and leaves
	 * the name unchanged. The password gets the same hash-if-plain step as insert, and an empty
	 * token is written as given.
	 */
	public boolean update(UserData user) {
		user.sanitize();
		if (checkData(user) == false)
			return false;
		if (Strings.isEmpty(user.passwd) == false && Strings.isHashed(user.passwd) == false)
			user.passwd = DigestUtils.shaHex(user.passwd);
		Database db = DaoUtil.get_db_cfg();
		//@formatter:off
		String sql = new StringBuilder()
			.append("update user set passwd = ?, description = ?")
			.append(", policy_id = ?, ft_policy_id = ?, exp_date = ?, token = ? where id = ?")
		.toString();
		Object[] params = {
			user.passwd,
			user.description,
			user.policy_id,
			user.ft_policy_id,
			user.exp_date,
			user.token,
			user.id
		};
		//@formatter:on
		if (db.update(sql, params) == false) {
			log.error("DB error!");
			db.close();
			return false;
		}
		db.close();

		cache.clear("user");
		return true;
	}

	/**
	 * Reloads the user, swaps in a new 8-character token and saves through update. The stored
	 * password hash passes the isHashed check there and is written back unchanged.
	 */
	public boolean new_token(int id) {
		UserData u = select_one(id);
		Database db = DaoUtil.get_db_cfg();
		u.token = TokenUtil.gen_token(db, 8);
		db.close();
		return update(u);
	}

	/**
	 * Validates the range, then links it to ipRange.user_id; the user id itself isn't checked
	 * here.
	 */
	public boolean add_ip(UserIpData ipRange) {
		if (validateIpRange(ipRange) == false)
			return false;
		Database db = DaoUtil.get_db_cfg();
		//@formatter:off
		String sql = "insert into user_ip(user_id, start_ip, end_ip) values(?, ?, ?)";
		Object[] params = {
			ipRange.user_id,
			ipRange.start_ip,
			ipRange.end_ip
		};
		//@formatter:on
		if (db.update(sql, params) == false) {
			log.error("DB error!");
			db.close();
			return false;
		}
		db.close();

		cache.clear("user");
		return true;
	}

	/**
	 * Removes a single range by its own id, not by user id.
	 */
	public boolean delete_ip(int id) {
		Database db = DaoUtil.get_db_cfg();
		String sql = "delete from user_ip where id = ?";
		Object[] params = { id };
		if (db.update(sql, params) == false) {
			log.error("DB error!");
			db.close();
			return false;
		}
		db.close();

		cache.clear("user");
		return true;
	}

}

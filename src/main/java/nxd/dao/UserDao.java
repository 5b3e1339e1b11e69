package nxd.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nxd.data.GroupData;
import nxd.data.UserData;
import nxd.data.UserIpData;
import database.lib.IpUtil;
import database.lib.ORMQuery;
import database.lib.ResultSetImpl;
import database.lib.TokenUtil;
import database.lib.Util;

import org.apache.commons.codec.digest.DigestUtils;

public class UserDao extends FirstDao {

	private SearchOption searchOption = null;

	private Map<Integer, String> policyNames = null;

	public UserDao() {
		searchOption = new SearchOption();
	}

	public void add_kw(String keywords) {
		if (search_option.size() > 0)
			return;
		search_option.add_kw("name", keywords, 2);
		search_option.add_kw("description", keywords, 2);
		searchOption.add_kw("start_ip", keywords, 2);
		searchOption.add_kw("end_ip", keywords, 2);
	}

	private List<UserIpData> loadIpList(int id) {
		List<UserIpData> list = new ArrayList<UserIpData>();
		ORMQuery db = DaoUtil.get_db_cfg();
		String sql = "select * from user_ip where user_id = ? order by id";
		ResultSetImpl rs = db.select(sql, new Object[] { id });
		while (rs.next()) {
			UserIpData ipData = new UserIpData();
			ipData.id = rs.get_int("id");
			ipData.user_id = rs.get_int("user_id");
			ipData.start_ip = rs.get_string("start_ip");
			ipData.end_ip = rs.get_string("end_ip");
			list.add(ipData);
		}
		rs.close();
		db.close();
		return list;
	}

	private List<GroupData> loadGroups(int id) {
		List<GroupData> list = new ArrayList<GroupData>();
		ORMQuery db = DaoUtil.get_db_cfg();
		//@formatter:off
		String sql = new StringBuilder()
			.append("select a.id id, a.name name from grp a, user_grp b")
			.append(" where a.id = b.grp_id and user_id = ? order by lower(a.name)")
		.toString();
		//@formatter:on
		ResultSetImpl rs = db.select(sql, new Object[] { id });
		StringBuilder sb = new StringBuilder();
		while (rs.next()) {
			GroupData g = new GroupData();
			g.id = rs.get_int("id");
			g.name = rs.get_string("name");
			list.add(g);
		}
		rs.close();
		db.close();
		return list;
	}

	private String buildWhereClause() {
		String whereSql = search_option.to_sql(12);
		if (Util.is_empty(whereSql))
			return "";
		// users whose IP ranges match the keywords are included as well
		String ipSql = " or id in (select user_id from user_ip where " + searchOption.to_sql(12) + ")";
		return " where " + whereSql + ipSql;
	}

	public int select_count() {
		String whereSql = buildWhereClause();
		String sql = "select count(*) from user" + whereSql;
		ORMQuery db = DaoUtil.get_db_cfg();
		int rowCount = db.select_int(sql);
		db.close();
		return rowCount;
	}

	private UserData buildUser(ResultSetImpl rs) {
		if (policyNames == null)
			policyNames = DaoUtil.get_policy_id_name_map();
		//@formatter:off
		UserData user = new UserData();
		user.id = rs.get_int("id");
		user.name = rs.get_string("name");
		user.passwd = rs.get_string("passwd");
		user.description = rs.get_string("description");
		user.token = rs.get_string("token");
		user.exp_date = rs.get_string("exp_date");

		user.policy_id = rs.get_int("policy_id");
		user.ft_policy_id = rs.get_int("ft_policy_id");
		//@formatter:on

		user.policy_name = Util.to_str(policyNames.get(user.policy_id));
		user.ft_policy_name = Util.to_str(policyNames.get(user.ft_policy_id));

		user.ldap_id = rs.get_int("ldap_id");

		user.group_list = loadGroups(user.id);
		user.ip_list = loadIpList(user.id);
		return user;
	}

	public List<UserData> select_list() {
		String whereSql = buildWhereClause();
		int start = Util.to_offset(limit, page);
		List<UserData> list = new ArrayList<UserData>();
		String sql = "select * from user" + whereSql;
		sql += String.format(" order by lower(name) limit %s, %s", start, limit);
		ORMQuery db = DaoUtil.get_db_cfg();
		ResultSetImpl rs = db.select_sql(sql);
		while (rs.next()) {
			UserData user = buildUser(rs);
			list.add(user);
		}
		rs.close();
		db.close();
		return list;
	}

	public boolean delete(int id) {
		//@formatter:off
		ORMQuery db = DaoUtil.get_db_cfg();
		try {
			db.execute("delete from user_ip where user_id = ?", new Object[] { id });
			db.execute("delete from user_grp where user_id = ?", new Object[] { id });
			db.execute("delete from user where id = ?", new Object[] { id });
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
		ChangeLog.mark_changed("user");
		return true;
	}

	private boolean checkPasswd(UserData user) {
		if (Util.is_empty(user.passwd) == false && Util.is_hashed(user.passwd) == false) {
			if (ParamTest.is_valid_passwd_len(user.passwd) == false) {
				log.error(ParamTest.ERR_PASSWD_LEN);
				return false;
			}
			if (ParamTest.is_valid_passwd_char(user.passwd) == false) {
				log.error("Only ASCII character allowed in password!");
				return false;
			}
		}
		if (Util.is_empty(user.token) == false && ParamTest.is_valid_token(user.token) == false) {
			log.error("Not a valid token, only alphabet and number, length must be 8!");
			return false;
		}
		return true;
	}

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

	private boolean checkData(UserData user) {
		return checkPasswd(user);
	}

	public boolean insert(UserData user) {
		user.sanitize();
		if (validateUser(user) == false)
			return false;
		if (Util.is_empty(user.passwd) == false && Util.is_hashed(user.passwd) == false)
			user.passwd = DigestUtils.shaHex(user.passwd);
		ORMQuery db = DaoUtil.get_db_cfg();
		if (Util.is_empty(user.token))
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
		if (db.try_execute(sql, params) == false) {
			log.error("DB error!");
			return false;
		}

		ChangeLog.mark_changed("user");
		return true;
	}

	private UserData selectUser(String sql, Object[] params) {
		ORMQuery db = DaoUtil.get_db_cfg();
		ResultSetImpl rs = db.select_first(sql, params);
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
		if (IpUtil.is_valid_ip(ipRange.start_ip) == false) {
			log.error("Invalid start IP!");
			return false;
		}
		if (Util.is_not_empty(ipRange.end_ip) && IpUtil.is_valid_ip(ipRange.end_ip) == false) {
			log.error("Invalid end IP!");
			return false;
		}
		if (IpUtil.is_valid_ip(ipRange.end_ip)) {
			long iStart = IpUtil.ip_to_long(ipRange.start_ip);
			long iEnd = IpUtil.ip_to_long(ipRange.end_ip);
			if (iStart > iEnd) {
				log.error("Start IP bigger than End IP : " + ipRange.start_ip);
				return false;
			}
		}
		return true;
	}

	public boolean update(UserData user) {
		user.sanitize();
		if (checkData(user) == false)
			return false;
		if (Util.is_empty(user.passwd) == false && Util.is_hashed(user.passwd) == false)
			user.passwd = DigestUtils.shaHex(user.passwd);
		ORMQuery db = DaoUtil.get_db_cfg();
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
		if (db.try_execute(sql, params) == false) {
			log.error("DB error!");
			return false;
		}

		ChangeLog.mark_changed("user");
		return true;
	}

	public boolean new_token(int id) {
		UserData u = select_one(id);
		ORMQuery db = DaoUtil.get_db_cfg();
		u.token = TokenUtil.gen_token(db, 8);
		db.close();
		return update(u);
	}

	public boolean add_ip(UserIpData ipRange) {
		if (validateIpRange(ipRange) == false)
			return false;
		ORMQuery db = DaoUtil.get_db_cfg();
		//@formatter:off
		String sql = "insert into user_ip(user_id, start_ip, end_ip) values(?, ?, ?)";
		Object[] params = {
			ipRange.user_id,
			ipRange.start_ip,
			ipRange.end_ip
		};
		//@formatter:on
		if (db.try_execute(sql, params) == false) {
			log.error("DB error!");
			return false;
		}

		ChangeLog.mark_changed("user");
		return true;
	}

	public boolean delete_ip(int id) {
		ORMQuery db = DaoUtil.get_db_cfg();
		String sql = "delete from user_ip where id = ?";
		Object[] params = { id };
		if (db.try_execute(sql, params) == false) {
			log.error("DB error!");
			return false;
		}

		ChangeLog.mark_changed("user");
		return true;
	}

}

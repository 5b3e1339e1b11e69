/*
 * Manages whitelist domain rows in the configuration database: counting and listing non-system
 * rows, fetching one row by id or domain, and inserting, updating and deleting rows. Each method
 * takes its own connection from DaoUtil and closes it before returning. Each successful write
 * clears the "whitelist" cache so later reads reload. fill_data maps one result row and is shared
 * by the list and single-row paths. set_bypass_ms_update combines these steps: it looks up two
 * fixed domains by name and saves them through update.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.WhitelistData;
import nxd.lib.Database;
import nxd.lib.Query;
import nxd.lib.NetworkUtils;
import database.lib.Convert;

public class WhitelistDomainDao extends FirstDao {

	public int select_count() {
		Database db = DaoUtil.get_db_cfg();
		int ret = db.queryInt("select count(*) from whitelist where system_flag = 'FALSE'");
		db.close();
		return ret;
	}


    private boolean isSystemRecord(int id) {
        Database db = DaoUtil.get_db_cfg();
        int count = db.queryInt("select count(*) from whitelist where id = ? and system_flag = 'TRUE'", new Object[]{id});
        db.close();
        return count > 0;
    }


	public boolean delete(int id) {
		// The system-row check runs first, on its own connection, so a row flagged TRUE is never
		// deleted here.
		if (this.isSystemRecord(id)) {
			log.error("You can't delete a system data!");
			return false;
		}

		Database db = DaoUtil.get_db_cfg();
		boolean ret = db.update("delete from whitelist where id = ?", new Object[] {id});
		if (!ret) {
			log.error("DB error!");
			return false;
		}
		// Orphan cleanup runs only after the row delete succeeds, and its failure also yields
		// false.
		ret = DaoUtil.delete_orphan();
		if (!ret) {
			log.error("DB error!");
			return false;
		}

		cache.clear("whitelist");

		return true;
	}


    /* fill _data */


    public WhitelistData fill_data(Query rs) {
        WhitelistData _data = new WhitelistData();
        _data.id = rs.getInt("id");
        _data.domain = rs.getString("domain");
        _data.bypass_auth = Convert.toBoolean(rs.getString("bypass_auth"));
        _data.bypass_filter = Convert.toBoolean(rs.getString("bypass_filter"));
        _data.bypass_log = Convert.toBoolean(rs.getString("bypass_log"));
        _data.admin_block = Convert.toBoolean(rs.getString("admin_block"));
        // The policy map is looked up by row id for every row filled, including each row of
        // select_list.
        _data.applied_policy_map = DaoUtil.get_applied_policy_map(_data.id, false);
        return _data;
    }


    /* select list */


    public List<WhitelistData> select_list() {
        List<WhitelistData> list = new ArrayList<WhitelistData>();
        Database db = DaoUtil.get_db_cfg();

		// Sorting is case-insensitive with id as tie-breaker, so "B.com" (id 1) lists after
		// "a.com" (id 2).
		String sql = String.format("select * from whitelist where system_flag = 'FALSE' order by lower(domain), id");

        Query rs = db.executeQuery(sql);
        while (rs.next()) {
        	WhitelistData _data = fill_data(rs);
            list.add(_data);
        }
        rs.close();
		db.close();

        return list;
    }


    /* insert */


	private boolean checkDomain(WhitelistData _data) {
		String domain = _data.domain;
		if (!NetworkUtils.isDomain(domain)) {
			log.error("Invalid domain!");
			return false;
		}

		return true;
	}


	public boolean insert(WhitelistData _data) {
		// Sanitizing happens before the domain check, so both the check and the insert use the
		// sanitized values.
		_data.sanitize();

		boolean ret = this.checkDomain(_data);
		if (!ret) {
			return false;
		}

		Database db = DaoUtil.get_db_cfg();
		// id and system_flag are not supplied and come from the table, and no wh_policy links are
		// written on insert.
		ret = db.update("insert into whitelist(domain, bypass_auth, bypass_filter, bypass_log, admin_block) values(?, ?, ?, ?, ?)",
			new Object[] {
				_data.domain,
				Convert.bool_to_str(_data.bypass_auth),
				Convert.bool_to_str(_data.bypass_filter),
				Convert.bool_to_str(_data.bypass_log),
				Convert.bool_to_str(_data.admin_block)
		});
		if (!ret) {
			log.error("DB error!");
			return false;
		}

		cache.clear("whitelist");

		return true;
	}


    /* select one */


	private WhitelistData queryOne(String sql, Object[] params) {
		Database db = DaoUtil.get_db_cfg();

		Query rs = db.query(sql, params);
		// A null result is passed on to callers as null, after the connection is closed.
		if (rs == null) {
			db.close();
			return null;
		}

		WhitelistData _data = fill_data(rs);
		rs.close();

		db.close();

		return _data;
	}


    public WhitelistData select_one(int id) {
		return queryOne(
			"select * from whitelist where id = ?",
			new Object[] {id});
    }


    public WhitelistData select_one_by_domain(String domain) {
		return queryOne(
			"select * from whitelist where domain = ?",
			new Object[] {domain});
    }


    /* update */


	public boolean update(WhitelistData _data) {
		_data.sanitize();

		Database db = DaoUtil.get_db_cfg();

		// The return values of db.update are not checked, so only an exception makes this method
		// return false; finally closes the connection on both paths.
		try {
			db.update("update whitelist set bypass_auth = ?, bypass_filter = ?, bypass_log = ?, admin_block = ? where id = ?",
				new Object[] {
					Convert.bool_to_str(_data.bypass_auth),
					Convert.bool_to_str(_data.bypass_filter),
					Convert.bool_to_str(_data.bypass_log),
					Convert.bool_to_str(_data.admin_block),
					_data.id
			});

			// Policy links are replaced as a whole: all links for the id are removed, then one is
			// inserted per entry, and a null array leaves none.
			db.update("delete from wh_policy where wh_id = ?", new Object[] {_data.id});
			if (_data.applied_policy_arr != null) {
				for (String policy_id: _data.applied_policy_arr) {
					db.update("insert into wh_policy(wh_id, policy_id) values(?, ?)",
						new Object[] {_data.id, policy_id});
				}
			}
		} catch (Exception e) {
			log.error("DB error!");
			return false;
		}
		finally {
			db.close();
		}

		cache.clear("whitelist");

		return true;
	}


	public void set_bypass_ms_update(boolean flag) {
		// The flag is written to both bypass_auth and bypass_filter, while bypass_log and
		// admin_block keep their stored values.
		WhitelistData _data = this.select_one_by_domain("*.microsoft.com");
		_data.bypass_auth = flag;
		_data.bypass_filter = flag;
		this.update(_data);

		_data = this.select_one_by_domain("*.windowsupdate.com");
		_data.bypass_auth = flag;
		_data.bypass_filter = flag;
		this.update(_data);
	}


}

/*
 * Reads and writes whitelist keyword rows in the whitelist_kw table and their policy mappings in
 * whkw_policy, getting a database handle per call from DaoUtil. Reads turn each row into a
 * WhitelistData through fill_data, which also loads that keyword's applied-policy map. Writes
 * sanitize input first and, only on success, clear the "whitelist_kw" cache entry so later reads
 * are rebuilt.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.WhitelistData;
import database.lib.Convert;
import nxd.lib.Database;
import nxd.lib.Query;
import database.lib.Strings;

public class WhitelistKeywordDao extends FirstDao {

	/**
	 * 총 개수 가져오기
	 */
	public int select_count() {
		Database db = DaoUtil.get_db_cfg();
		final int count = db.queryInt("select count(*) from whitelist_kw");
		db.close();
		return count;
	}

	/**
	 * 키워드 삭제하기
	 */
	public boolean delete(int seq) {
		// If this delete fails, orphan cleanup and the cache clear are both skipped.
		if (!DaoUtil.get_db_cfg().update("delete from whitelist_kw where id = ?", new Object[] { seq })) {
			log.error("DB error!");
			return false;
		}
		if (!DaoUtil.delete_orphan()) { // 연쇄적으로 매핑 테이블의 레코드를 삭제한다.
			log.error("DB error!");
			return false;
		}
		cache.clear("whitelist_kw");
		return true;
	}

	public WhitelistData fill_data(Query rows) {
		WhitelistData wd = new WhitelistData();
		wd.id = rows.getInt("id");
		wd.keyword = rows.getString("keyword");
		// Flag columns hold strings written by Convert.bool_to_str and are turned back into
		// booleans here.
		wd.bypass_auth = Convert.toBoolean(rows.getString("bypass_auth"));
		wd.bypass_filter = Convert.toBoolean(rows.getString("bypass_filter"));
		wd.bypass_log = Convert.toBoolean(rows.getString("bypass_log"));
		wd.admin_block = Convert.toBoolean(rows.getString("admin_block"));
		// One extra lookup per row, so select_list makes one per keyword.
		wd.applied_policy_map = DaoUtil.get_applied_policy_map(wd.id, true);
		return wd;
	}
	
	public List<WhitelistData> select_list() {
		List<WhitelistData> wd_list = new ArrayList<WhitelistData>();
		Database db = DaoUtil.get_db_cfg();
		// Sorting ignores case, and id orders keywords that differ only by case, such as "Abc" and
		// "abc".
		Query rows = db.executeQuery(String.format("select * from whitelist_kw order by lower(keyword), id"));
		while (rows.next())
			wd_list.add(fill_data(rows));
		rows.close();
		db.close();
		return wd_list;
	}
	
	private boolean validateKeyword(WhitelistData wd) {
		// Runs after sanitize, so the sanitized keyword is checked; "" or "foo bar" is rejected.
		if (Strings.isEmpty(wd.keyword) || wd.keyword.matches(".*\\s+.*")) {
			log.error("Invalid keyword!");
			return false;
		}
		return true;
	}

	public boolean insert(WhitelistData wd) {
		wd.sanitize();
		if (!validateKeyword(wd))
			return false;
		if (!DaoUtil.get_db_cfg().update("insert into whitelist_kw(keyword, bypass_auth, bypass_filter, bypass_log, admin_block) "
				+ "values(?, ?, ?, ?, ?)", new Object[] {
						wd.keyword,
						Convert.bool_to_str(wd.bypass_auth),
						Convert.bool_to_str(wd.bypass_filter),
						Convert.bool_to_str(wd.bypass_log),
						Convert.bool_to_str(wd.admin_block)
				})) {
			log.error("DB error!");
			return false;
		}

		cache.clear("whitelist_kw");
		return true;
	}
	
	/**
	 * 키워드를 하나 가져온다.
	 */
	public WhitelistData select_one(int seq) {
		Database db = DaoUtil.get_db_cfg();
		Query rows = db.query("select * from whitelist_kw where id = ?", new Object[] { seq });
		// A null result returns null before any row is filled.
		if (rows == null) {
			db.close();
			return null;
		}
		WhitelistData wd = fill_data(rows);
		rows.close();
		db.close();
		return wd;
	}

	/**
	 * 키워드를 업데이트한다.
	 */
	public boolean update(WhitelistData wd) {
		wd.sanitize();
		Database db = DaoUtil.get_db_cfg();
		try {
			// Only the four flags change here; the keyword itself is never updated.
			db.update("update whitelist_kw set "
					+ "bypass_auth = ?, bypass_filter = ?, bypass_log = ?, admin_block = ? "
					+ "where id = ?", new Object[] {
							Convert.bool_to_str(wd.bypass_auth),
							Convert.bool_to_str(wd.bypass_filter),
							Convert.bool_to_str(wd.bypass_log),
							Convert.bool_to_str(wd.admin_block),
							wd.id
					});

			// 매핑 정보를 삭제
			db.update("delete from whkw_policy where whkw_id = ?",
					new Object[] { wd.id });

			// 매핑 정보를 삽입
			if (wd.applied_policy_arr != null) {
				// All old mappings were just deleted, so a null array leaves the keyword with no
				// policies.
				for (String policy : wd.applied_policy_arr) {
					db.update("insert into whkw_policy(whkw_id, policy_id) values(?, ?)",
							new Object[] { wd.id, policy });
				}
			}
		} catch (Exception e) {
			// Any exception returns false without clearing the cache, while finally still closes
			// the handle.
			log.error("DB error!");
			return false;
		} finally {
			db.close();
		}
		cache.clear("whitelist_kw");
		return true;
	}
	
}

/*
 * Reads and deletes rows of the domain_excluded table, opening one connection from
 * DaoUtil.get_db_jahaslist() per call and closing it when the call ends. add_kw stores a domain
 * LIKE filter, and buildWhere turns it into the where clause that select_count and select_list
 * share, so add_kw must be called before them. select_list returns one page of rows, newest id
 * first, using the limit and page values.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.ExcludedData;
import nxd.lib.Database;
import nxd.lib.Query;
import database.lib.Strings;
import database.lib.Convert;

public class ExcludedDao extends FirstDao {
	public void add_kw(String value) {
		// Only the first keyword is kept; later calls return without adding anything once an
		// option exists.
		if (search_option.size()>0) {
			return;
		}
		search_option.add_kw("domain", value, SearchOption.LIKE);
	}

	private String buildWhere() {
		String where_sql = search_option.to_sql(SearchOption.OR);
		// With no options the clause stays empty, so the queries run unfiltered instead of ending
		// in a bare where.
		if (Strings.isEmpty(where_sql)) {
			return "";
		}
		return " where "+where_sql;
	}

	public int select_count() {
		String where = buildWhere();
		try (Database db = DaoUtil.get_db_jahaslist()) {
			int count = db.queryInt("select count(*) from domain_excluded"+where);
			return count;
		}
	}

	public boolean delete(int id) {
		String sql = String.format("delete from domain_excluded where id = ?");
		try (Database db = DaoUtil.get_db_jahaslist()) {
			db.update(sql, id);
			return true;
		}
	}

	public boolean delete_all() {
		// Truncate removes every row at once, unlike delete, which binds a single id.
		String sql = String.format("truncate table domain_excluded");
		try (Database db = DaoUtil.get_db_jahaslist()) {
			db.update(sql);
			return true;
		}
	}

	/**
	 * Copies four columns of the current row; select_list calls it once per row after each
	 * rs.next().
	 */
	public ExcludedData fill_data(Query rs) {
		ExcludedData data = new ExcludedData();
		data.id = rs.getInt("id");
		data.ctime = rs.getString("ctime");
		data.domain = rs.getString("domain");
		data.reason = rs.getString("reason");
		return data;
	}

	public List<ExcludedData> select_list() {
		String where = buildWhere();
		int skip = Convert.offset(limit, page);
		List<ExcludedData> list = new ArrayList<>();
		String sql = "select * from domain_excluded"+where;
		// The two-argument limit takes the row offset first, then the row count.
		sql += String.format(" order by id desc limit %s, %s", skip, limit);
		try (Database db = DaoUtil.get_db_jahaslist()) {
			try (Query rs = db.executeQuery(sql)) {
				while (rs.next()) {
					ExcludedData data = this.fill_data(rs);
					list.add(data);
				}
			}
		}
		return list;
	}

	public ExcludedData select_one(int id) {
		ExcludedData data = null;
		String sql = String.format("select * from domain_excluded where id = ?");
		try (Database db = DaoUtil.get_db_jahaslist()) {
			// returns the first matching row, or null when there is none
			try (Query rs = db.query(sql, id)) {
				if (rs != null) {
					data = this.fill_data(rs);
				}
			}
		}
		return data;
	}
}

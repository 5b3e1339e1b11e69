/*
 * Builds paged netflow record queries against the traffic database from the public filter fields.
 * init_search turns those fields into search_option keywords, and searchSql joins them onto the
 * base SqlUtil.where() clause. select_count and select_list both run that SQL: when user_sum_flag
 * is set they work on per-user size totals, otherwise on raw rows. Each query method opens its own
 * Database and closes it before returning.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nxd.data.NetflowData;
import database.lib.DateUtil;
import database.lib.Convert;
import nxd.lib.Database;
import nxd.lib.NetworkUtils;
import nxd.lib.Query;
import database.lib.Strings;
import app.SqlUtil;

public class NetflowDao extends FirstDao {

	public String stime = "";
	public String etime = "";
	public String user = "";
	public String clt_ip = "";
	public String src_ip = "";
	public String dst_ip = "";
	public int src_port = 0;
	public int dst_port = 0;
	public int protocol = 0;
	public boolean user_sum_flag = false;

	/**
	 * Compact yyyyMMddHHmm values are reformatted for display; empty values or values already
	 * containing "/" are returned unchanged.
	 */
	public String get_stime() {
		String s = stime;
		if (!Strings.isEmpty(stime) && stime.indexOf("/") == -1)
			s = DateUtil.convert("yyyyMMddHHmm", "yyyy/MM/dd HH:mm", stime);
		return s;
	}

	public String get_etime() {
		String s = etime;
		if (!Strings.isEmpty(etime) && etime.indexOf("/") == -1)
			s = DateUtil.convert("yyyyMMddHHmm", "yyyy/MM/dd HH:mm", etime);
		return s;
	}

	/**
	 * Keywords are built only once per instance, so changing a filter field after the first query
	 * has no effect.
	 */
	public void init_search() {
		if (search_option.size() > 0)
			return;

		// Stripping non-digits turns a display-form time back into the compact form that ctime is
		// compared against.
		stime = stime.replaceAll("\\D", "");
		etime = etime.replaceAll("\\D", "");
		// without a complete range, fall back to a default range ending now
		if (Strings.isEmpty(stime) || Strings.isEmpty(etime)) {
			stime = DateUtil.offset("yyyyMMddHHmm", -7200);
			etime = DateUtil.formatNow("yyyyMMddHHmm");
		}

		// The range excludes its start and includes its end.
		search_option.add_kw("ctime", stime, SearchOption.GT);
		search_option.add_kw("ctime", etime, SearchOption.LE);
		if (!Strings.isEmpty(user))
			search_option.add_kw("user", user, SearchOption.LIKE);
		if (!Strings.isEmpty(clt_ip))
			search_option.add_kw("clt_ip", clt_ip, SearchOption.LIKE);
		// Addresses are stored as longs, so they are matched exactly by value; input that is not
		// IPv4 adds no filter at all.
		if (!Strings.isEmpty(src_ip) && NetworkUtils.isIpv4(src_ip))
			search_option.add_kw("src_ip", NetworkUtils.ipToLong(src_ip));
		if (!Strings.isEmpty(dst_ip) && NetworkUtils.isIpv4(dst_ip))
			search_option.add_kw("dst_ip", NetworkUtils.ipToLong(dst_ip));
		if (src_port > 0)
			search_option.add_kw("src_port", src_port);
		if (dst_port > 0)
			search_option.add_kw("dst_port", dst_port);
		// 1000 stands for all protocols
		if (protocol > 0 && protocol != 1000)
			search_option.add_kw("protocol", protocol);
	}

	public Map<String, String> get_proto_map() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("1000", "All");
		map.put("6", "TCP");
		map.put("17", "UDP");
		return map;
	}

	/**
	 * Returns "" when there are no conditions, otherwise prefixes " and " so the result extends
	 * the base where clause.
	 */
	private String searchCondition() {
		init_search();
		String where = search_option.to_sql(SearchOption.AND);
		if (Strings.isEmpty(where))
			return "";
		return " and " + where;
	}

	private String searchSql() {
		return SqlUtil.where() + searchCondition();
	}

	public int select_count() {
		String sql = "select count(*) from (" + searchSql() + ")";
		// In summary mode the count is of distinct users, so it matches the number of grouped rows
		// that selectUserSummary pages through.
		if (user_sum_flag)
			sql = "select count(distinct user) from (" + searchSql() + ")";

		Database db = DaoUtil.get_db_traffic();
		int count = db.queryInt(sql);
		db.close();
		return count;
	}

	private List<NetflowData> selectUserSummary() {
		// The row offset is derived from limit and page, so page selects which block of limit rows
		// is returned.
		int offset = Convert.offset(limit, page);
		List<NetflowData> ls = new ArrayList<>();

		Database db = DaoUtil.get_db_traffic();
		String sql = "select user as user, sum(size) as size" + " from (" + searchSql() + ")";
		sql = sql + " group by user";
		sql += String.format(" order by %s desc limit %s, %s", "sum(size)", offset, limit);

		Query rs = db.executeQuery(sql);
		while (rs.next()) {
			NetflowData doc = new NetflowData();
			// Grouping drops per-row times, so each summary row is stamped with the range end
			// instead.
			doc.ctime = etime;
			doc.user = rs.getString("user");
			doc.size = rs.getLong("size");
			ls.add(doc);
		}
		rs.close();
		db.close();
		return ls;
	}

	public List<NetflowData> select_list() {
		if (user_sum_flag)
			return selectUserSummary();

		int offset = Convert.offset(limit, page);
		List<NetflowData> ls = new ArrayList<>();

		Database db = DaoUtil.get_db_traffic();
		String sql = searchSql();
		sql += String.format(" order by id desc limit %s, %s", offset, limit);

		Query rs = db.executeQuery(sql);
		while (rs.next()) {
			NetflowData doc = new NetflowData();
			doc.ctime = rs.getString("ctime");
			doc.clt_ip = rs.getString("clt_ip");
			doc.user = rs.getString("user");
			// Stored long addresses are converted back to dotted text.
			doc.src_ip = NetworkUtils.longToIp(rs.getLong("src_ip"));
			doc.dst_ip = NetworkUtils.longToIp(rs.getLong("dst_ip"));
			doc.src_port = rs.getInt("src_port");
			doc.dst_port = rs.getInt("dst_port");
			doc.size = rs.getLong("size");
			doc.protocol = rs.getInt("protocol");
			ls.add(doc);
		}
		rs.close();
		db.close();
		return ls;
	}
}

/*
 * Builds top-N ranking charts over a time window from the traffic database for four dimensions:
 * domain, category, user and client IP. Each public method first looks up a cache key made from
 * the user id, the dimension, the limit and both time bounds, and returns a cached result on a
 * hit. On a miss it runs two grouped sum queries over the same connection, one on the log table
 * and one on the block table. Each query joins a lookup table for the row label. The rows go
 * through ChartBuilder into chart1 (log) and chart2 (block), and the result is cached before it is
 * returned.
 */
package nxd.dao;

import nxd.data.ReportChartData;
import nxd.lib.Query;
import nxd.lib.Database;
import blacklist.util.ChartBuilder;

class TopReportDao extends FirstDao {
	/**
	 * Lower bound of ctime, compared with >=, while etime is the upper bound compared with <, so
	 * the window is half-open and consecutive windows never count a row twice.
	 */
	public String stime = "";
	public String etime = "";
	public String user = "";
	/**
	 * A positive value restricts the domain and category queries to that user; it is also the
	 * prefix of every cache key, so results for different users are kept apart.
	 */
	public int user_id = 0;
	ReportCache cache = null;
	
	public TopReportDao(String _stime, String _etime, String _user, int _user_id) {
		stime = _stime;
		etime = _etime;
		user = _user;
		user_id = _user_id;
		cache = new ReportCache();	
	}

	/**
	 * Doubles backslashes and single quotes so a time value stays inside its single-quoted SQL
	 * literal; for example, a value containing it's becomes it''s.
	 */
	private static String sql_str(String s) {
		if(s == null)
			return null;
		return s.replace("\\", "\\\\").replace("'", "''");
	}

	public ReportChartData get_domain_top(int limit) {
		// With user_id 7 and limit 10 the name part is "7_domain_top10"; the time bounds are
		// passed separately so each window gets its own entry.
		String chart_key = cache.make_kw(user_id+"_domain_top"+limit, stime, etime);
		ReportChartData c2 = cache.get_chart(chart_key);
		// A cache hit returns the stored object without opening a database connection.
		if(c2 != null) 
			return c2;
		
		ReportChartData c = new ReportChartData();
		
		Database db = DaoUtil.get_db_traffic();
		String sql = "select domain, sum(cnt) cnt from log a, log_domain b" + 
			String.format(" where a.ctime >= '%s' and a.ctime < '%s' and a.domain_id = b.id", sql_str(stime), sql_str(etime));
		// Zero or a negative id leaves the filter off, so all users are summed.
		if(user_id > 0 ) 
			sql += " and user_id = " + user_id;
		// Grouping by domain_id sums cnt per domain; sorting descending and limiting keeps only
		// the largest limit entries for the chart.
		Query rs = db.executeQuery(sql + " group by domain_id order by cnt desc limit " + limit);
		ChartBuilder builder = new ChartBuilder();
		while(rs.next()) {
			builder.add(rs.getString("domain"), rs.getString("cnt"));
		}
		rs.close();

		// Same shape as the log query but over the block table; both use the one connection, which
		// is closed only after this second result is read.
		String sql2 = "select domain, sum(cnt) cnt from block a, log_domain b" + 
			String.format(" where a.ctime >= '%s' and a.ctime < '%s' and a.domain_id = b.id", sql_str(stime), sql_str(etime));
		if(user_id > 0 ) 
			sql2 += " and user_id = " + user_id;
		Query rs2 = db.executeQuery(sql2 + " group by domain_id order by cnt desc limit " + limit);
		ChartBuilder builder2 = new ChartBuilder();
		while(rs2.next()) {
			builder2.add(rs2.getString("domain"), rs2.getString("cnt"));
		}
		rs2.close();
		db.close();

		c.chart1 = builder.toString();
		c.chart2 = builder2.toString();

		cache.add_cache(chart_key, c);
		return c;
	}
	
	public ReportChartData get_category_top(int limit) {
		// Categories are joined through first_catid, so counts are grouped by each row's first
		// category id.
		String chart_key = cache.make_kw(user_id+"_category_top"+limit, stime, etime);
		ReportChartData c2 = cache.get_chart(chart_key);
		if(c2 != null) 
			return c2;
		
		ReportChartData c = new ReportChartData();
		
		Database db = DaoUtil.get_db_traffic();
		String sql = "select category, sum(cnt) cnt from log a, log_category b" + 
		String.format(" where a.ctime >= '%s' and a.ctime < '%s' and a.first_catid = b.id", sql_str(stime), sql_str(etime));
		if(user_id > 0 ) 
			sql += " and user_id = " + user_id;
		Query rs = db.executeQuery(sql + " group by first_catid order by cnt desc limit " + limit);
		ChartBuilder builder = new ChartBuilder();
		while(rs.next()) {
			builder.add(rs.getString("category"), rs.getString("cnt"));
		}
		rs.close();

		String sql2 = "select category, sum(cnt) cnt from block a, log_category b" + 
			String.format(" where a.ctime >= '%s' and a.ctime < '%s' and a.first_catid = b.id", sql_str(stime), sql_str(etime));
		if(user_id > 0 ) 
			sql2 += " and user_id = " + user_id;
		Query rs2 = db.executeQuery(sql2 + " group by first_catid order by cnt desc limit " + limit);
		ChartBuilder builder2 = new ChartBuilder();
		while(rs2.next()) {
			builder2.add(rs2.getString("category"), rs2.getString("cnt"));
		}
		rs2.close();
		db.close();

		c.chart1 = builder.toString();
		c.chart2 = builder2.toString();

		cache.add_cache(chart_key, c);
		return c;
	}
  
	public ReportChartData get_user_top(int limit) {
		String chart_key = cache.make_kw(user_id+"_user_top"+limit, stime, etime);
		ReportChartData c2 = cache.get_chart(chart_key);
		if(c2 != null) 
			return c2;
		
		ReportChartData c = new ReportChartData();
		
		Database db = DaoUtil.get_db_traffic();
		// Unlike the domain and category methods, no user_id filter is added here, because the
		// ranking is across users.
		String sql1 = "select user, sum(cnt) cnt from log a, log_user b" + 
			String.format(" where a.ctime >= '%s' and a.ctime < '%s' and a.user_id = b.id", sql_str(stime), sql_str(etime));
		Query rs = db.executeQuery(sql1 + " group by user_id order by cnt desc limit " + limit);
		ChartBuilder builder = new ChartBuilder();
		while(rs.next()) {
			builder.add(rs.getString("user"), rs.getString("cnt"));
		}
		rs.close();

		String sql2 = "select user, sum(cnt) cnt from block a, log_user b" + 
			String.format(" where a.ctime >= '%s' and a.ctime < '%s' and a.user_id = b.id", sql_str(stime), sql_str(etime));
		Query rs2 = db.executeQuery(sql2 + " group by user_id order by cnt desc limit " + limit);
		ChartBuilder builder2 = new ChartBuilder();
		while(rs2.next()) {
			builder2.add(rs2.getString("user"), rs2.getString("cnt"));
		}
		rs2.close();
		db.close();

		c.chart1 = builder.toString();
		c.chart2 = builder2.toString();

		cache.add_cache(chart_key, c);
		return c;
	}

	public ReportChartData get_clt_ip_top(int limit) {
		String chart_key = cache.make_kw(user_id+"_clt_ip_top"+limit, stime, etime);
		ReportChartData c2 = cache.get_chart(chart_key);
		if(c2 != null) 
			return c2;
		
		ReportChartData c = new ReportChartData();
		
		Database db = DaoUtil.get_db_traffic();
		// This query also ignores user_id and ranks client IPs across all users, but user_id still
		// becomes part of the cache key.
		String sql1 = "select clt_ip, sum(cnt) cnt from log a, log_clt_ip b" + 
			String.format(" where a.ctime >= '%s' and a.ctime < '%s' and a.clt_ip_id = b.id", sql_str(stime), sql_str(etime));
		Query rs = db.executeQuery(sql1 + " group by clt_ip_id order by cnt desc limit " + limit);
		ChartBuilder builder = new ChartBuilder();
		while(rs.next()) {
			builder.add(rs.getString("clt_ip"), rs.getString("cnt"));
		}
		rs.close();

		String sql2 = "select clt_ip, sum(cnt) cnt from block a, log_clt_ip b" + 
			String.format(" where a.ctime >= '%s' and a.ctime < '%s' and a.clt_ip_id = b.id", sql_str(stime), sql_str(etime));
		Query rs2 = db.executeQuery(sql2 + " group by clt_ip_id order by cnt desc limit " + limit);
		ChartBuilder builder2 = new ChartBuilder();
		while(rs2.next()) {
			builder2.add(rs2.getString("clt_ip"), rs2.getString("cnt"));
		}
		rs2.close();
		db.close();

		c.chart1 = builder.toString();
		c.chart2 = builder2.toString();

		cache.add_cache(chart_key, c);
		return c;
	}	
}

/*
 * Builds a seven-day traffic report, either for one named log user or, when no user is given, for
 * all traffic. The constructor fixes the window (stime inclusive, etime exclusive, both yyyyMMdd)
 * and resolves the user id, and every query below reuses that window. get_stats and
 * get_request_trend check ReportCache first and fill it on a miss; per-user data comes from the
 * raw log and block tables, global data from the daily request_count_1d table. Ranking calls are
 * passed on to a TopReportDao built with the same window and user.
 */
package nxd.dao;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nxd.data.ReportChartData;
import nxd.data.ReportStatsData;
import database.lib.DateUtil;
import nxd.lib.Database;
import nxd.lib.Query;
import database.lib.Strings;
import blacklist.util.ChartBuilder;

/**
 * 7天报表 DAO
 */
public class D7ReportDao extends FirstDao {
	/**
	 * After the constructor both hold digits only in yyyyMMdd form; etime is the exclusive end of
	 * the window.
	 */
	public String stime = "", etime = "";
	public String user = "";
	/**
	 * Stays 0 when no user name is given, and every method treats 0 as the global report.
	 */
	public int user_id = 0;
		
	TopReportDao topDao = null;
	ReportCache cache = null;
	
	/**
	 * 创建对象
	 * @param stime	开始时间
	 * @param user	用户名
	 */
	public D7ReportDao(String stime, String user) {
		this.stime = stime;
		this.user = user;
		// Strips separators, so a value like yyyy/MM/dd becomes yyyyMMdd and compares as a string
		// against ndate.
		this.stime = this.stime.replaceAll("\\D", "");
		
		// The offset 604800 is seven days in seconds, the same span as the seven daily steps of
		// 86400 used below.
		String ndate = DateUtil.offset("yyyyMMdd", -604800);
		// An empty start, or one less than seven days back, is pulled back to ndate, so the window
		// ends no later than now.
		if (Strings.isEmpty(this.stime) || this.stime.compareTo(ndate) >= 0) {
			this.stime = ndate;
		}
		this.etime = DateUtil.offset("yyyyMMdd", this.stime, 604800);
		
		if (!Strings.isEmpty(this.user)) {
			this.user_id = DaoUtil.select_log_user_id(this.user);
		}
		
		// Must run after stime, etime and user_id are final, because TopReportDao receives copies
		// of these values.
		this.topDao = new TopReportDao(this.stime, this.etime, this.user, this.user_id);
		
		this.cache = new ReportCache();
	}
		
	/**
	 * 返回开始时间
	 */
	public String get_stime() {
		String v = this.stime;
		// Only a value without a slash is converted, so a value already in display form passes
		// through unchanged.
		if (!Strings.isEmpty(this.stime) && this.stime.indexOf("/") == -1) {
			v = DateUtil.convert("yyyyMMdd", "yyyy/MM/dd", this.stime);
		}
		return v;
	}
	
	/**
	 * 返回结束时间
	 */
	public String get_etime() {
		String v = this.etime;
		if (!Strings.isEmpty(this.etime) && this.etime.indexOf("/") == -1) {
			v = DateUtil.convert("yyyyMMdd", "yyyy/MM/dd", this.etime);
		}
		return v;
	}

	/**
	 * 从数据库加载用户统计数据
	 */
	private ReportStatsData loadUserStats() {
		ReportStatsData data = new ReportStatsData();
		Database db = DaoUtil.get_db_traffic();
		// Block counts are read from the block table and request counts from the log table, both
		// with the same window and user filter.
		Query rows = db.query("select sum(cnt) block_sum, count(*) block_cnt from block where ctime >= ? and ctime < ? and user_id = ?",
				new Object[] { this.stime, this.etime, this.user_id });
		if (rows != null) {
			data.block_sum = rows.getInt("block_sum");
			data.block_cnt = rows.getInt("block_cnt");
			rows.close();
		}
		rows = db.query("select sum(cnt) req_sum, count(*) req_cnt, count(distinct domain_id) domain_cnt from log where ctime >= ? and ctime < ? and user_id = ?",
				new Object[] { this.stime, this.etime, this.user_id });
		if (rows != null) {
			data.req_sum = rows.getInt("req_sum");
			data.req_cnt = rows.getInt("req_cnt");
			data.domain_cnt = rows.getInt("domain_cnt");
			rows.close();
		}
		db.close();
		return data;
	}
	
	/**
	 * 从日统计表加载全局统计数据
	 */
	private ReportStatsData loadGlobalStats() {
		ReportStatsData data = new ReportStatsData();
		Database db = DaoUtil.get_db_traffic();
		String sql = "select sum(req_sum) req_sum, sum(req_cnt) req_cnt" +
				", sum(block_sum) block_sum, sum(block_cnt) block_cnt";
		// max, not sum, is used for the distinct counts, so a user seen on several days is not
		// counted more than once.
		sql += ", max(domain_cnt) domain_cnt, max(user_cnt) user_cnt, max(clt_ip_cnt) clt_ip_cnt";
		sql += " from request_count_1d where ctime >= ? and ctime < ?";
		Query rows = db.query(sql,
				new Object[] { this.stime, this.etime });
		if (rows != null) {
			data.req_sum = rows.getInt("req_sum");
			data.req_cnt = rows.getInt("req_cnt");
			data.block_sum = rows.getInt("block_sum");
			data.block_cnt = rows.getInt("block_cnt");
			data.domain_cnt = rows.getInt("domain_cnt");
			data.user_cnt = rows.getInt("user_cnt");
			data.clt_ip_cnt = rows.getInt("clt_ip_cnt");
			rows.close();
		}
		db.close();
		return data;
	}
	
	/**
	 * 返回统计数据, 采用缓存加速
	 */
	public ReportStatsData get_stats() {
		// The key includes user_id, so the global report (id 0) and each user's report are cached
		// separately for the same window.
		String key = cache.make_kw(this.user_id + "_d7stats", this.stime, this.etime);
		ReportStatsData data = cache.get_stats(key);
		if (data == null) {
			if (this.user_id > 0) {
				data = loadUserStats();
			} else {
				data = loadGlobalStats();
			}
			cache.add_cache(key, data);
		}
		return data;
	}
	
	/**
	 * 生成以日期(dd)为键, 星期缩写(EEE)为值的日期映射
	 */
	private Map<String, String> buildDateMap(String ptn, String stime, int step, int cnt) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		String[] a = DateUtil.dateStrings(ptn, stime, step, cnt);
		for (String sdate : a) {
			String w = DateUtil.convertLocale(ptn, "EEE", sdate, Locale.US);
			// Keys hold only the day of month, which stays unique over seven consecutive days; for
			// example, a window starting on the 30th of a 31-day month gives 30, 31, 01 … 05 in
			// insertion order.
			map.put(sdate.substring(6, 8), w);
		}
		return map;
	}
	
	/**
	 * 生成以日期为键, 0为值的缺省日期
	 */
	private Map<String, String> buildZeroDateMap(String ptn, String stime, int step, int cnt) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		String[] a = DateUtil.dateStrings(ptn, stime, step, cnt);
		for (String sdate : a) {
			// Each day starts at "0", so a day with no rows still appears on the chart.
			map.put(sdate.substring(6, 8), "0");
		}
		return map;
	}

	/**
	 * 构建用户的报表数据
	 */
	private ReportChartData buildChartData() {
		ReportChartData data = new ReportChartData();
		
		Database db = DaoUtil.get_db_traffic();
		String sql = "select dd, sum(cnt) cnt from log";
		sql += String.format(" where ctime >= '%s' and ctime < '%s'", this.stime, this.etime);
		sql += " and user_id = " + this.user_id;
		sql += " group by dd order by dd";
		Query rows = db.executeQuery(sql);
		
		Map<String, String> mds = buildDateMap("yyyyMMdd", this.stime, 86400, 7);
		Map<String, String> map = buildZeroDateMap("yyyyMMdd", this.stime, 86400, 7);
		while (rows.next()) {
			String ctime = rows.getString("dd");
			String sv = rows.getInt("cnt") + "";
			// Rows whose dd is not one of the seven window days are dropped instead of adding new
			// keys.
			if (map.get(ctime) != null) {
				map.put(ctime, sv);
			}
		}
		rows.close();

		sql = "select dd, sum(cnt) cnt from block";
		sql += String.format(" where ctime >= '%s' and ctime < '%s'", this.stime, this.etime);
		sql += " and user_id = " + this.user_id;
		sql += " group by dd order by dd";
		rows = db.executeQuery(sql);

		Map<String, String> map2 = buildZeroDateMap("yyyyMMdd", this.stime, 86400, 7);
		while (rows.next()) {
			String ctime = rows.getString("dd");
			String sv = rows.getInt("cnt") + "";
			if (map2.get(ctime) != null) {
				map2.put(ctime, sv);
			}
		}
		rows.close();
		
		db.close();

		ChartBuilder chart1 = new ChartBuilder();
		// Iterates in the LinkedHashMap's chronological order and labels each point with the
		// weekday abbreviation from mds.
		for (Map.Entry<String, String> en : map.entrySet()) {
			String k = en.getKey();
			String v = en.getValue();
			chart1.add(mds.get(k), v);
		}

		ChartBuilder chart2 = new ChartBuilder();
		for (Map.Entry<String, String> en : map2.entrySet()) {
			String k = en.getKey();
			String v = en.getValue();
			chart2.add(mds.get(k), v);
		}
		
		data.chart1 = chart1.toString();
		data.chart2 = chart2.toString();
		
		return data;
	}
	
	/**
	 * 返回请求趋势
	 */
	public ReportChartData get_request_trend() {
		String key = cache.make_kw(this.user_id + "_d7trend", this.stime, this.etime);
		ReportChartData data = cache.get_chart(key);
		// A cache hit returns early for both the user path and the global path.
		if (data != null) {
			return data;
		}
		
		if (this.user_id > 0) {
			data = buildChartData();
			cache.add_cache(key, data);
			return data;
		}
		
		data = new ReportChartData();
		Database db = DaoUtil.get_db_traffic();
		Query rows = db.executeQuery(String.format("select * from request_count_1d where ctime >= '%s' and ctime < '%s'",
				this.stime, this.etime));
		
		// Keyed by the full ctime string from the table, so a day is found only when the stored
		// ctime matches the yyyyMMdd strings from listDates.
		Map<String, String> map1 = new HashMap<String, String>();
		Map<String, String> map2 = new HashMap<String, String>();

		while (rows.next()) {
			String ctime = rows.getString("ctime");
			String vs = rows.getString("req_sum");
			String vb = rows.getString("block_sum");
			map1.put(ctime, vs);
			map2.put(ctime, vb);
		}
		rows.close();
		db.close();
		
		ChartBuilder chart1 = new ChartBuilder();
		ChartBuilder chart2 = new ChartBuilder();
		
		Map<String, String> mds = buildDateMap("yyyyMMdd", this.stime, 86400, 7);
		
		String[] a = DateUtil.listDates("yyyyMMdd", this.stime, this.etime, 86400);
		for (String d : a) {
			// The day-of-month part links the full date to its weekday label in mds.
			String k = d.substring(6, 8);
			String v = map1.get(d);
			String dd = mds.get(k);
			// Days missing from request_count_1d are plotted as zero, keeping the charts
			// continuous.
			if (v == null) {
				chart1.add(dd, "0");
			} else {
				chart1.add(dd, v);
			}
			v = map2.get(d);
			if (v == null) {
				chart2.add(dd, "0");
			} else {
				chart2.add(dd, v);
			}
		}
		
		data.chart1 = chart1.toString();
		data.chart2 = chart2.toString();
		cache.add_cache(key, data);
		return data;
	}
	
	/**
	 * 返回域名排序信息
	 */
	public ReportChartData get_domain_top(int type) {
		return topDao.get_domain_top(type);
	}
	
	/**
	 * 分类信息
	 */
	public ReportChartData get_category_top(int type) {
		return topDao.get_category_top(type);
	}
	
	/**
	 * 返回用户排序信息
	 */
	public ReportChartData get_user_top(int type) {		
		// User and client-IP rankings are produced only for the global report; when a user is
		// selected, an empty result is returned.
		if (user_id > 0) {
			return new ReportChartData();
		}
		return topDao.get_user_top(type);
	}
	
	/**
	 * 返回客户端IP排序
	 */
	public ReportChartData get_clt_ip_top(int type) {
		if (user_id > 0) {
			return new ReportChartData();
		}
		return topDao.get_clt_ip_top(type);
	}
	
	/**
	 * 返回统计用户列表
	 */
	public List<String> get_log_user_list() {
		return DaoUtil.get_log_user_list();
	}
}

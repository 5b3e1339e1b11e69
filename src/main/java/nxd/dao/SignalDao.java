/*
 * Builds and runs queries over signal records in the traffic database, filtered by a time window,
 * user, client IP and a chosen set of signal domains. Callers set the public fields, then call
 * select_count or select_list. Both go through buildWhere, which calls init_search to fill
 * search_option and then appends an OR group of the selected signal domains. select_list maps each
 * row to SignalData and turns the domain's first label into the signal name.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.SignalData;
import database.lib.DateUtil;
import database.lib.Convert;
import database.lib.Strings;
import nxd.lib.Query;
import nxd.lib.Database;
import app.Sql;

public class SignalDao extends FirstDao {
	
	public String stime = ""; 	/* yyyyMMddHHmm */
	public String etime = ""; 	/* yyyyMMddHHmm */
	
	public String user = ""; 	
	public String clt_ip = "";
	
	/**
	 * These five flags pick which signal domains buildSignalCondition ORs together; if all are
	 * false, no domain filter is added.
	 */
	public boolean signal_ping = false;
	public boolean signal_start = false;
	public boolean signal_stop = false;
	public boolean signal_switch = false;
	public boolean signal_ipupdate = false;
	
	/**
	 * Returns stime in yyyy/MM/dd HH:mm form; an empty value, or one that already contains a
	 * slash, is returned as it stands.
	 */
	public String get_stime() {
		String ret = this.stime ;
		if ( Strings.isEmpty( this.stime) == false ) {
			if ( this.stime.indexOf("/") == -1 ) {
				ret = DateUtil.convert("yyyyMMddHHmm", "yyyy/MM/dd HH:mm", this.stime);
			}
		}
		return ret;
	}
	public String get_etime() {
		String ret = this.etime;
		if ( Strings.isEmpty( this.etime)  == false ) {
			if ( this.etime.indexOf("/") == -1 ) {
				ret = DateUtil.convert("yyyyMMddHHmm", "yyyy/MM/dd HH:mm", this.etime);
			}
		}
		return ret;
	}
	
	/* 设置数据库查询条件 */
	public void init_search() {
		// The early return stops a second call, such as select_list after select_count, from
		// adding the same keywords again.
		if ( this.search_option.size() > 0) return;		
		/* 去掉所有非数字的字符 */			
		this.stime = this.stime.replaceAll("\\D", "");
		this.etime = this.etime.replaceAll("\\D", "");		
		// If either bound is missing, both are reset to the last two hours (an offset of -2*3600 =
		// -7200) and every signal flag is turned on.
		if (Strings.isEmpty(this.stime) || Strings.isEmpty(this.etime)) {
			/* 没有指定时间条件, 默认查询最近2小时的状态变化 */
			stime =  DateUtil.offset("yyyyMMddHHmm", - 2 * 3600  );
			etime = DateUtil.formatNow("yyyyMMddHHmm");
			signal_ping = true;
			signal_start = true;
			signal_stop = true;
			signal_switch = true;
			signal_ipupdate = true;
		}
		// The lower bound is exclusive (GT) and the upper bound inclusive (LE).
		this.search_option.add_kw("ctime", stime, SearchOption.GT );
		this.search_option.add_kw("ctime", this.etime, SearchOption.LE );
		if ( Strings.isEmpty( this.user ) == false ) {
			this.search_option.add_kw("user", this.user, SearchOption.LIKE );
		}
		if ( Strings.isEmpty( this.clt_ip ) == false ) {
			this.search_option.add_kw("clt_ip", this.clt_ip, SearchOption.LIKE );
		}		
	}
	
	/* 生成domain的查询条件 */
	private String buildSignalCondition() {
		init_search();
		String sql_condition = search_option.to_sql( SearchOption.AND );
		if ( Strings.isEmpty(sql_condition)) return "";	//必须接受有一个查询条件
		
		String sql_condition_signal = "";
		if ( signal_ping) {
			sql_condition_signal +=  " or domain = 'ping.signal.nxfilter.org'";
		}
		if (signal_start) {
			sql_condition_signal +=  " or domain = 'start.signal.nxfilter.org'";
		}
		if (signal_stop) {
			sql_condition_signal +=  " or domain = 'stop.signal.nxfilter.org'";
		}
		if (signal_switch) {
			sql_condition_signal +=  " or domain = 'switch.signal.nxfilter.org'";
		}
		if (signal_ipupdate) {
			sql_condition_signal +=  " or domain = 'ipupdate.signal.nxfilter.org'";
		}
		// Each term starts with " or ", so dropping the first "or" and trimming leaves "domain =
		// '…' or domain = '…'".
		sql_condition_signal = sql_condition_signal.replaceFirst("or","").trim();
		if (Strings.isEmpty(sql_condition_signal) == false) {
			sql_condition +=  " and (" + sql_condition_signal +  ")";
		}
		// The leading " and " lets the result follow the clause returned by Sql.where().
		sql_condition = " and " + sql_condition;
		return sql_condition;
	}
	
	private String buildWhere() {
		String sql_where =  Sql.where();
		String sql_condition_signal = this.buildSignalCondition();
		sql_where += sql_condition_signal;
		return sql_where;
	}
	
	public int select_count() {
		int rows = 0;
		Database db = DaoUtil.get_db_traffic();
		String sql_where = buildWhere();
		// Wrapping the full select as a subquery makes the count use exactly the same filters as
		// select_list.
		sql_where = "select count(*) from (" + sql_where + ")";
		rows = db.queryInt(sql_where);
		db.close();
		return rows;
	}
	
	public List<SignalData> select_list() {
		// Convert.offset gives the first row of the requested page; rows come newest first by id.
		int start = Convert.offset( limit, page) ;
		List<SignalData> data_list = new ArrayList<SignalData> ();
		Database db = DaoUtil.get_db_traffic();
		String sql_where = buildWhere();
		sql_where += String.format(" order by id desc limit %s, %s", start, limit);
		Query rows = db.executeQuery( sql_where );
		while (rows.next() ) {
			SignalData data = new SignalData();
			data.ctime = rows.getString("ctime");
			data.user = rows.getString("user");
			data.clt_ip = rows.getString("clt_ip");
			String domain = rows.getString("domain");
			// Keeps the text before the first dot and upper-cases it, so
			// 'ping.signal.nxfilter.org' becomes "PING".
			data.signal = domain.replaceFirst("\\..+$", "").toUpperCase()  ;
			data_list.add( data );
		}
		rows.close();
		db.close();
		return data_list;
	}
}

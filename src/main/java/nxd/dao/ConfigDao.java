/*
 * Reads and writes the config table. select_one loads every setting from the config database, and
 * select_one_local loads only the login fields from the local database. update sanitizes and
 * validates a ConfigData, writes all columns in one statement, then passes the bypass option to
 * WhitelistDomainDao and clears the "config" cache entry. backup asks the config database to write
 * itself to a timestamped zip in the backup directory. Each method opens its own Database handle
 * and closes it before returning.
 */
package nxd.dao;

import app.AppPaths;
import nxd.data.ConfigData;
import nxd.lib.Query;
import nxd.lib.Database;
import nxd.lib.NetworkUtils;
import database.lib.DateUtil;
import database.lib.Strings;
import database.lib.Convert;

/**
 * log and cache are not declared here, so they are inherited from FirstDao.
 */
public class ConfigDao extends FirstDao {
	
	// validation
	private boolean validateConfig(ConfigData data)
	{
		// block redirection ipv4 address
		if (!ParamTest.is_valid_block_ip(data.block_redi_ip)) {
			// Checks run in order and stop at the first failure, which is logged. Unlike the
			// external and IPv6 addresses below, this address is checked even when it is empty.
			log.error("Invalid block redirection IP!");
			return false;
		}
		// external redirection ipv4 address: can be empty
		if (Strings.isNotEmpty(data.rf_block_redi_ip) && !ParamTest.is_valid_block_ip(data.rf_block_redi_ip)) {
			log.error("Invalid External redirection IP!");
			return false;
		}
		// ipv6 block redirection: can be empty
		if (Strings.isNotEmpty(data.ipv6_block_redi_ip) && !NetworkUtils.isIpv6(data.ipv6_block_redi_ip)) {
			log.error("Invalid IPv6 redirection IP!");
			return false;
		}
			
		// login domain
		if(!NetworkUtils.isDomain(data.login_domain))
		{
			log.error("Invalid login domain!");
			return false;
		}
		// logout domain
		if(!NetworkUtils.isDomain(data.logout_domain))
		{
			log.error("Invalid logout domain!");
			return false;
		}
		// syslog host: can be empty
		if(Strings.isNotEmpty(data.syslog_host)
		&& !NetworkUtils.isIpv4(data.syslog_host))
		{
			log.error("Invalid IP address for Syslog host!");
			return false;
		}
		// remote logging
		if(data.remote_logging && Strings.isEmpty(data.syslog_host))
		{
			// This is a cross-field rule: an empty syslog host passes the check above, but it is
			// rejected here if remote logging is on.
			log.error("Remote logging option requires syslog host!");
			return false;
		}
		// netflow ip: can be empty
		if (Strings.isNotEmpty(data.netflow_ip) && !NetworkUtils.isIpv4(data.netflow_ip)) {
			log.error("Invalid router IP!");
			return false;
		}
		// use netflow
		if (data.use_netflow && Strings.isEmpty(data.netflow_ip)) {
			// This mirrors the syslog rule: turning on netflow needs a router IP, even though an
			// empty IP alone is accepted.
			log.error("Router IP missing!");
			return false;
		}
		// admin domain
		if (!NetworkUtils.isDomain(data.admin_domain)) {
			log.error("Invalid admin domain!");
			return false;
		}
			
		// valid
		return true;
	}
	
	public ConfigData select_one()
	{
		ConfigData data = new ConfigData();
		
		// Settings come from the config database, while select_one_local reads the local database.
		Database db = DaoUtil.get_db_cfg();
		
		Query row = db.query("select * from config");
		
		data.block_redi_ip 				= row.getString("block_redi_ip");
		data.rf_block_redi_ip 			= row.getString("rf_block_redi_ip");
		data.ipv6_block_redi_ip 		= row.getString("ipv6_block_redi_ip");
		data.enable_login 				= row.getBoolean("enable_login");
		data.login_domain 				= row.getString("login_domain");
		data.logout_domain 				= row.getString("logout_domain");
		data.login_session_ttl 			= row.getInt("login_session_ttl");
		data.syslog_host 				= row.getString("syslog_host");
		data.export_blocked_only 		= row.getBoolean("export_blocked_only");
		data.remote_logging 			= row.getBoolean("remote_logging");
		data.netflow_ip 				= row.getString("netflow_ip");
		data.netflow_port 				= row.getInt("netflow_port");
		data.use_netflow 				= row.getBoolean("use_netflow");
		data.admin_domain 				= row.getString("admin_domain");
		data.bypass_ms_update 			= row.getBoolean("bypass_ms_update");
		data.log_retention_days 		= row.getInt("log_retention_days");
		data.ssl_only 					= row.getBoolean("ssl_only");
		data.auto_backup_days 			= row.getInt("auto_backup_days");
		data.agent_policy_update_period	= row.getInt("agent_policy_update_period");
		
		// The query is closed before the database handle it came from.
		row.close();
		db.close();
		
		return data;
	}
	
	/**
	 * Only the three login fields are filled, so every other ConfigData field keeps the value its
	 * constructor gives it.
	 */
	public ConfigData select_one_local()
	{
		ConfigData data = new ConfigData();
		
		Database db = DaoUtil.get_db_local();
		
		Query row = db.query("select * from config");
		
		data.enable_login = row.getBoolean("enable_login");
		data.login_domain = row.getString("login_domain");
		data.logout_domain= row.getString("logout_domain");
		
		row.close();
		db.close();
		
		return data;
	}
	
	/**
	 * Returns false without touching the database when validation fails. Returns false after
	 * closing the handle when the write fails. The whitelist and cache side effects run only after
	 * a successful write.
	 */
	public boolean update(ConfigData data)
	{
		// sanitize param
		data.sanitize();
		
		// validate param
		if (!validateConfig(data))
			return false;
		
		String sql;
		
		Database db = DaoUtil.get_db_cfg();
		
		// The placeholders are positional, so the 19 values in the array below must follow exactly
		// this column order.
		sql =	"update config set block_redi_ip = ?, rf_block_redi_ip = ?, ipv6_block_redi_ip = ?, enable_login = ?" +
				", login_domain = ?, logout_domain = ?, login_session_ttl = ?" +
				", syslog_host = ?, export_blocked_only = ?, remote_logging = ?" +
				", netflow_ip = ?, netflow_port = ?, use_netflow = ?" +
				", admin_domain = ?, bypass_ms_update = ?, log_retention_days = ?" +
				", ssl_only = ?, auto_backup_days = ?, agent_policy_update_period = ?";
		
		// Booleans go through Convert.bool_to_str while strings and ints are bound as they are.
		boolean suc = db.update(sql, new Object[] {
				data.block_redi_ip, data.rf_block_redi_ip, data.ipv6_block_redi_ip, Convert.bool_to_str(data.enable_login),
				data.login_domain, data.logout_domain, data.login_session_ttl,
				data.syslog_host, Convert.bool_to_str(data.export_blocked_only), Convert.bool_to_str(data.remote_logging),
				data.netflow_ip, data.netflow_port, Convert.bool_to_str(data.use_netflow),
				data.admin_domain, Convert.bool_to_str(data.bypass_ms_update), data.log_retention_days,
				Convert.bool_to_str(data.ssl_only), data.auto_backup_days, data.agent_policy_update_period
		});
		// The handle is closed before the result is checked, so it is released on both the success
		// and the failure path.
		db.close();
		if (!suc) {
			log.error("DB error!");
			return false;
		}
		
		// apply bypass ms update option
		new WhitelistDomainDao().set_bypass_ms_update(data.bypass_ms_update);
		
		// record change
		cache.clear("config");
		
		return true;
	}
	
	public String backup()
	{
		// The stamp is 14 digits running from year down to second, so backup names sort in time
		// order.
		String fileName = String.format("config-%s.zip", DateUtil.formatNow("yyyyMMddHHmmss"));
		String filePath = String.format("%s/%s", AppPaths.BACKUP_DIR, fileName);
		
		// The backup statement runs inside the config database, and updateAndClose releases the
		// handle. An empty return means no file was made; otherwise the caller gets only the file
		// name, not the full path.
		if (!DaoUtil.get_db_cfg().updateAndClose(String.format("backup to '%s'", filePath))) {
			log.error("DB error!");
			return "";
		}
		
		return fileName;
	}
}

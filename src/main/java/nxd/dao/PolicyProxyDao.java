/*
 * Loads and saves the proxy policy settings in the policy_proxy table of the config database:
 * select_one copies the queried columns into a PolicyProxyData, while update sanitizes, writes
 * back, then clears the policy_proxy cache.
 */
package nxd.dao;

import nxd.data.PolicyProxyData;
import database.lib.Convert;
import nxd.lib.Query;
import nxd.lib.Database;

public class PolicyProxyDao extends FirstDao {

	public PolicyProxyData select_one() {

		Database db = DaoUtil.get_db_cfg();
		Query cursor = db.query("select * from policy_proxy");
		PolicyProxyData data = new PolicyProxyData();
		
		data.enable_proxy = cursor.getBoolean("enable_proxy");
		data.block_https = cursor.getBoolean("block_https");
		data.safe_search = cursor.getBoolean("safe_search");
		data.block_ip_host = cursor.getBoolean("block_ip_host");
		data.block_other_browser = cursor.getBoolean("block_other_browser");
		data.blocked_keyword = cursor.getString("blocked_keyword");
		data.ie_proxy_bypass = cursor.getString("ie_proxy_bypass");
		data.cache_ttl = cursor.getInt("cache_ttl");
		
		// The cursor is closed before the database handle it came from.
		cursor.close();
		db.close();
		return data;
	}
	
	public boolean update(PolicyProxyData data) {
		
		// Sanitizing first means the bound values, not the raw input, are what get stored.
		data.sanitize();
		
		// No WHERE clause, so every policy_proxy row is set; booleans are bound as strings from
		// Convert.bool_to_str, in placeholder order.
		if (!DaoUtil.get_db_cfg().updateAndClose("update policy_proxy set "
				+ "enable_proxy = ?, "
				+ "block_https = ?, "
				+ "safe_search = ?"
				+ ", block_ip_host = ?, "
				+ "block_other_browser = ?, "
				+ "blocked_keyword = ?, "
				+ "ie_proxy_bypass = ?, "
				+ "cache_ttl = ?", 
			new Object[]{
			Convert.bool_to_str(data.enable_proxy),
			Convert.bool_to_str(data.block_https),
			Convert.bool_to_str(data.safe_search),
			Convert.bool_to_str(data.block_ip_host),
			Convert.bool_to_str(data.block_other_browser),
			data.blocked_keyword,
			data.ie_proxy_bypass,
			data.cache_ttl})
		) {
			
			log.error("DB error!");
			return false;
		}
		
		// Only reached after a successful write, so a failed update leaves the cache untouched.
		cache.clear("policy_proxy");
		return true;
	}
}

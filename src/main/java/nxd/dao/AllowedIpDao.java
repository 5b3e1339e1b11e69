/*
 * Holds the allowed_ip settings and decides whether an address may reach the GUI.
 * is_allowed_ip_gui reads the settings through select_one and tests each stored entry with
 * matches_prefix. update writes the settings and then clears the "allowed_ip" cache entry.
 */
package nxd.dao;

import nxd.data.AllowedIpData;
import nxd.lib.Database;
import nxd.lib.NetworkUtils;
import nxd.lib.Query;
import database.lib.Strings;

public class AllowedIpDao extends FirstDao {

	public AllowedIpData select_one() {
		Database db = DaoUtil.get_db_cfg();
		Query q = db.query("select * from allowed_ip");
		
		AllowedIpData data = new AllowedIpData();
		data.dns_allowed = q.getString("dns_allowed");
		data.dns_blocked = q.getString("dns_blocked");
		data.login_allowed = q.getString("login_allowed");
		data.gui_allowed = q.getString("gui_allowed");
		
		q.close();
		db.close();
		
		return data;
	}
	
	public boolean update(AllowedIpData data) {
		data.sanitize();
		// With no where clause, this statement overwrites every row of allowed_ip. On failure the
		// method returns false and the cache is left as it was.
		if (!DaoUtil.get_db_cfg().updateAndClose("update allowed_ip set dns_allowed = ?, dns_blocked = ?, login_allowed = ?, gui_allowed = ?",
			new Object[]{data.dns_allowed, data.dns_blocked, data.login_allowed, data.gui_allowed})) {
			log.error("DB error!");
			return false;
		}
		
		cache.clear("allowed_ip");
		return true;
	}
	
	public boolean is_allowed_ip_gui(String ip) {
		// Localhost is accepted before the settings are read.
		if (NetworkUtils.isLocalhost(ip))
			return true;
		
		// an empty list allows every address
		AllowedIpData allowed_ip = select_one();
		if (Strings.isEmpty(allowed_ip.gui_allowed))
			return true;
		String list = allowed_ip.gui_allowed.trim();
		if (list.isEmpty())
			return true;
		
		// entries are address prefixes separated by whitespace
		String[] ips = list.split("\\s+");
		for (String ip2 : ips) {
			if (matches_prefix(ip, ip2))
				return true;
		}
		
		return false;
	}
	
	private static boolean matches_prefix(String ip, String prefix) {
		if (prefix.isEmpty() || !ip.startsWith(prefix))
			return false;
		if (ip.length() == prefix.length())
			return true;
		char last = prefix.charAt(prefix.length() - 1);
		if (last == '.' || last == ':')
			return true;
		char next = ip.charAt(prefix.length());
		return next == '.' || next == ':';
	}
}

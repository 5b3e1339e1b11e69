/*
 * Stores and reads LDAP server settings of type 1 in the ldap table, each call opening its own
 * config database handle and closing it before returning. Inserts are sanitized, then validated,
 * then written with bound parameters, and afterwards the shared cache's "whitelist" and "ldap"
 * entries are cleared.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.LdapData;
import nxd.lib.Query;
import nxd.lib.Database;
import database.lib.Strings;
import nxd.lib.NetworkUtils;

public class AdapDao extends LdapDao{
    
    @Override
    public int select_count(){
        // Only rows with ldap_type 1 are counted, the same type select_list returns and insert
        // writes.
        String sql = "select count(*) from ldap where ldap_type = 1";
        Database db = DaoUtil.get_db_cfg();
        int n = db.queryInt(sql);
        db.close();
        return n;
    }
    
    @Override
    public List<LdapData> select_list(){
        // Newest rows come first because they are ordered by descending id.
        String sql = String.format("select * from ldap where ldap_type = %s order by id desc", 1);
        List<LdapData> data = new ArrayList<>();
                
        Database db = DaoUtil.get_db_cfg();
        Query rs = db.executeQuery(sql);
        while (rs.next()) {
            data.add(mapRow(rs));
        }
        rs.close();
        db.close();

        return data;
    }
    
    /**
     * Checks stop at the first failure, so only one error is logged; host and dns_ip must both be
     * IPv4 addresses.
     */
    private boolean validate(LdapData config){
        if (!NetworkUtils.isIpv4(config.host)){
            log.error("Invalid host IP!");
            return false;
            }
        if (Strings.isEmpty(config.admin)){
            log.error("Admin missing!");
            return false;
            }
        if (Strings.isEmpty(config.basedn)){
            log.error("Base DN missing!");
            return false;
            }
        if (!NetworkUtils.isIpv4(config.dns_ip)){
            log.error("Invalid MS DNS IP!");
            return false;
            }
        return true;
    }
    
    @Override
    public boolean insert(LdapData config){
        // Runs before validate, so the checks see the values after sanitize.
        config.sanitize();
        if (!validate(config)) return false;
        
        Database db = DaoUtil.get_db_cfg();
        // Bound parameters carry user values; ldap_type is forced to 1, the type this DAO lists.
        config.ldap_type = 1;
        String sql = "insert into ldap(host, admin, passwd, basedn, domain, period, ldap_type, dns_ip)"
                + " values(?, ?, ?, ?, ?, ?, ?, ?)";
        if (!db.update(sql, new Object[]{config.host, config.admin, config.passwd, config.basedn,
                config.domain, config.period, config.ldap_type, config.dns_ip})){
            log.error("DB error!");
            // Closed on the failure path too, so no handle is left open.
            db.close();
            return false;
        }
        db.close();
        // Drop cached entries that depend on the LDAP configuration
        cache.clear("whitelist");
        cache.clear("ldap");
        return true;
    } 
    
}

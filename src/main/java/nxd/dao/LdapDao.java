/*
 * Reads, adds, changes and removes rows of the ldap table, and checks or imports a configured
 * directory server. Each method gets its own database handle from DaoUtil.get_db_cfg. The count
 * and list only consider rows whose ldap_type exceeds 1, while select_one fetches by id regardless
 * of type. Each successful write clears the "whitelist" and "ldap" caches so later reads rebuild
 * them. insert and update run sanitize, then validate, before any SQL, and test connects with the
 * row that select_one loads.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.List;

import nxd.data.LdapData;
import nxd.ldap.LdapClient;
import nxd.app.LdapUpdater;
import nxd.lib.Database;
import nxd.lib.Query;
import nxd.lib.NetworkUtils;
import database.lib.Strings;
import database.lib.Convert;

public class LdapDao extends FirstDao {
    /**
     * Uses the same ldap_type filter as select_list, so rows with types 1, 2 and 3 give a count of
     * 2.
     */
    public int select_count() {
        var sql = "select count(*) from ldap where ldap_type > 1";
        Database db = DaoUtil.get_db_cfg();
        var ret = db.queryInt(sql);
        db.close();
        return ret;
    }

    /**
     * The stored passwd fills both passwd and passwd_not_encoded with the same value; test binds
     * with passwd_not_encoded.
     */
    protected LdapData mapRow(Query rs) {
        var obj = new LdapData();
        obj.id = rs.getInt("id");
        obj.host = rs.getString("host");
        obj.admin = rs.getString("admin");
        obj.passwd = rs.getString("passwd");
        obj.passwd_not_encoded = rs.getString("passwd");
        obj.basedn = rs.getString("basedn");
        obj.domain = rs.getString("domain");
        obj.period = rs.getInt("period");
        obj.follow_referral = rs.getBoolean("follow_referral");
        obj.ldap_type = rs.getInt("ldap_type");
        obj.exclude_keyword = rs.getString("exclude_keyword");
        obj.dns_ip = rs.getString("dns_ip");
        obj.dns_timeout = rs.getInt("dns_timeout");
        obj.dns_load_balance = rs.getBoolean("dns_load_balance");
        return obj;
    }

    /**
     * Rows come back newest id first. The type threshold 1 is formatted into the SQL text, giving
     * the same filter as select_count.
     */
    public List<LdapData> select_list() {
        var sql = String.format("select * from ldap where ldap_type > %s order by id desc",
                Integer.valueOf(1));
        List<LdapData> list = new ArrayList<>();
        Database db = DaoUtil.get_db_cfg();
        Query rs = db.executeQuery(sql);
        while (rs.next()) {
            list.add(mapRow(rs));
        }
        rs.close();
        db.close();
        return list;
    }

    /**
     * Dependent user and grp rows are deleted before the ldap row itself. An exception in any of
     * the three statements returns false, and the finally block still closes the handle. If
     * DaoUtil.delete_orphan then reports failure, false is returned and the caches are left
     * uncleared.
     */
    public boolean delete(int id) {
        Database db = DaoUtil.get_db_cfg();
        try {
            db.update("delete from user where ldap_id = ?", id);
            db.update("delete from grp where ldap_id = ?", id);
            db.update("delete from ldap where id = ?", id);
        } catch (Exception e) {
            log.error("DB error!");
            return false;
        } finally {
            db.close();
        }
        var res = DaoUtil.delete_orphan();
        if (!res) {
            log.error("DB error!");
            return false;
        }
        cache.clear("whitelist");
        cache.clear("ldap");
        return true;
    }

    // Checks the fields required for an LDAP entry.
    private boolean validate(LdapData data) {
        // Host must be an IPv4 literal, so a hostname is rejected. Checks stop at the first
        // failure, which is logged.
        if (!NetworkUtils.isIpv4(data.host)) {
            log.error("Invalid host IP!");
            return false;
        }
        if (Strings.isEmpty(data.admin)) {
            log.error("Admin missing!");
            return false;
        }
        if (Strings.isEmpty(data.basedn)) {
            log.error("Base DN missing!");
            return false;
        }
        return true;
    }

    /**
     * Only seven columns are written. follow_referral, exclude_keyword and the dns settings are
     * not stored here and are only written by update.
     */
    public boolean insert(LdapData data) {
        data.sanitize();
        if (!validate(data)) {
            return false;
        }
        var res = DaoUtil.get_db_cfg().update(
                "insert into ldap(host, admin, passwd, basedn, domain, period, ldap_type)"
                        + " values(?, ?, ?, ?, ?, ?, ?)",
                data.host, data.admin, data.passwd, data.basedn, data.domain,
                data.period, data.ldap_type);
        if (!res) {
            log.error("DB error!");
            return false;
        }
        cache.clear("whitelist");
        cache.clear("ldap");
        return true;
    }

    /**
     * Reports problems by throwing rather than returning a status, closing the client on every
     * path first. When not connected, a non-empty error text gives the connection-failure message;
     * an empty one gives the no user or group message.
     */
    public void test(int id) throws Exception {
        var ld = this.select_one(id);
        var conn = new LdapClient(ld.host,
                ld.admin, ld.passwd_not_encoded, ld.basedn, ld.ldap_type, ld.follow_referral);
        if (!conn.isConnected()) {
            conn.close();
            if (conn.getError().length() > 0) {
                throw new Exception("LDAP connection failed! - " + conn.getError());
            }
            throw new Exception("There might be no user or group.");
        }
        var ret = conn.ping();
        if (!ret) {
            conn.close();
            throw new Exception("LDAP ping failed! - " + conn.getError());
        }
        conn.close();
    }

    /**
     * Delegates to LdapUpdater.update. A null result is logged and still returned, so callers must
     * handle null.
     */
    public String import_ldap(int id) {
        var ret = new LdapUpdater().update(id);
        if(ret == null) {
            log.error("LDAP Import failed!");
        }
        return ret;
    }

    public LdapData select_one(int id) {
        Database db = DaoUtil.get_db_cfg();
        Query rs = db.query("select * from ldap where id = ?", id);
        // A null query result closes the handle and returns null to the caller.
        if (rs == null) {
            db.close();
            return null;
        }
        LdapData ret = mapRow(rs);
        rs.close();
        db.close();
        return ret;
    }

    /**
     * Unlike insert, this writes all twelve settable columns.
     */
    public boolean update(LdapData data) {
        data.sanitize();
        if (!validate(data)) {
            return false;
        }
        Database db = DaoUtil.get_db_cfg();
        var sql = "update ldap set host = ?, admin = ?, passwd = ?, basedn = ?";
        sql += ", domain = ?, period = ?, follow_referral = ?, ldap_type = ?, exclude_keyword = ?";
        sql += ", dns_ip = ?, dns_timeout = ?, dns_load_balance = ?";
        sql += " where id = ?";
        // Booleans are passed through Convert.bool_to_str before binding; the id goes last to match
        // the trailing where clause.
        var res = db.update(sql,
                data.host, data.admin, data.passwd, data.basedn, data.domain,
                data.period, Convert.bool_to_str(data.follow_referral), data.ldap_type, data.exclude_keyword,
                data.dns_ip, data.dns_timeout, Convert.bool_to_str(data.dns_load_balance),
                data.id);

        // On a failed write the caches are kept as they were.
        if (!res) {
            log.error("DB error!");
            return false;
        }
        cache.clear("whitelist");
        cache.clear("ldap");
        return true;
    }
}

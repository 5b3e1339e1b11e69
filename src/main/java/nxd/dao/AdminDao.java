/*
 * Reads and changes the admin record, which holds a name, the admin password and the client
 * password. Reads go to a local database on slave nodes and to the config database otherwise. Each
 * update validates its input, writes to the config database, and clears a cache entry only when
 * the write succeeds.
 */
package nxd.dao;

import nxd.data.AdminData;
import nxd.lib.Database;
import nxd.lib.Query;

import org.apache.commons.codec.digest.DigestUtils;

public class AdminDao extends FirstDao {

    public AdminData select_one() {
        AdminData data = new AdminData();
        String sql = "select * from admin";
        // On a slave node the row is read from the local database and client_pw is never loaded,
        // so callers on that node see it unset.
        if(new ClusterDao().is_slave()) {
            try(Database db = DaoUtil.get_db_local()) {
                try(Query query = db.query(sql)) {
                    data.name = query.getString("name");
                    data.admin_pw = query.getString("admin_pw");
                }
            } catch (Exception e) {
                // A failed read is only logged, and the partly or wholly unfilled AdminData is
                // still returned.
                log.error(e.toString());
            }
        } else {
            try(Database db = DaoUtil.get_db_cfg()) {
                try(Query query = db.query(sql)) {
                    data.name = query.getString("name");
                    data.admin_pw = query.getString("admin_pw");
                    data.client_pw = query.getString("client_pw");
                }
            } catch (Exception e) {
                log.error(e.toString());
            }
        }
        return data;
    }

    /**
     * Length is checked before characters, and only the first failing rule is logged.
     */
    private boolean validateName(AdminData data) {
        if(!ParamTest.is_valid_name_len(data.name)) {
            log.error(ParamTest.ERR_NAME_LEN);
            return false;
        }
        else if(!ParamTest.is_valid_name_char(data.name)) {
            log.error("Only alphabet, number, underscore allowed in name!");
            return false;
        }
        return true;
    }

    private boolean validatePassword(String password) {
        if(!ParamTest.is_valid_passwd_len(password)) {
            log.error(ParamTest.ERR_PASSWD_LEN);
            return false;
        }
        else if(!ParamTest.is_valid_passwd_char(password)) {
            log.error("Only ASCII character allowed in password!");
            return false;
        }
        return true;
    }

    // Update name
    public boolean update(AdminData data) {
        // Sanitizing before validation makes the checks apply to the value that is written.
        data.sanitize();
        if(!validateName(data)) return false;
        // The statement has no where clause, so it sets the name on every row of the admin table.
        boolean b = DaoUtil.get_db_cfg().updateAndClose("update admin set name = ?",
                new Object[]{data.name});
        if(!b) {
            log.error("DB error!");
            return false;
        } else {
            // The cache is cleared only after a successful write, so a failed update leaves it
            // unchanged.
            cache.clear("admin");
            return true;
        }
    }

    // Update admin password
    public boolean update_admin_pw(String password) {
        if(!validatePassword(password)) {
            return false;
        }
        boolean b = DaoUtil.get_db_cfg().updateAndClose("update admin set admin_pw = ?",
                new Object[]{DigestUtils.shaHex(password)});
        if(!b) {
            log.error("DB error!");
            return false;
        } else {
            cache.clear("admin");
            return true;
        }
    }

    // Update client password
    public boolean update_client_pw(String password) {
        if(!validatePassword(password)) {
            return false;
        }
        boolean b = DaoUtil.get_db_cfg().updateAndClose("update admin set client_pw = ?",
                new Object[]{password});
        if(!b) {
            log.error("DB error!");
            return false;
        } else {
            // This update clears the "config" cache entry rather than "admin".
            cache.clear("config");
            return true;
        }
    }

    // Check if the password is with admin privileges
    public boolean is_admin_pw(String password) {
        // The stored value is read through select_one, so a slave node compares against its local
        // copy. If the read failed, the digest will not equal the missing value and the result is
        // false.
        AdminData data = select_one();
        return DigestUtils.shaHex(password).equals(data.admin_pw);
    }
}

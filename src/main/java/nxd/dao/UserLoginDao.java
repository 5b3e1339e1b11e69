/*
 * Checks a user's name and password first against the local user table and then, if that fails,
 * against the user's configured LDAP server, and on success records a session keyed by client IP.
 * The IP comes from the request given to the constructor, and login and logout both use it. Every
 * session method picks its store the same way: the inherited sessionDao normally, or a new one
 * from SessionDaoFactory when ClusterDao reports this node as a slave.
 */
package nxd.dao;

import javax.servlet.http.HttpServletRequest;

import nxd.ldap.LdapClient;
import nxd.lib.Database;
import nxd.lib.Query;
import database.lib.Strings;
import nxd.session.SessionDao;
import nxd.session.SessionDaoFactory;

import org.apache.commons.codec.digest.DigestUtils;

public class UserLoginDao extends FirstDao {
  private HttpServletRequest request = null;
  /**
   * Read once at construction, so a change in cluster role later has no effect on this instance.
   */
  private boolean slave = false;
  private String ip = null;

  public UserLoginDao(HttpServletRequest request) {
    this.slave = new ClusterDao()
                                 .is_slave();
    if (request
             != null) {
      this.request = request;
      // When request is null, ip stays null, and login and logout then pass null to the session
      // store.
      this.ip = this.request.getRemoteAddr();
    }
  }

  private boolean checkDbLogin(String username, String password) {
    Database db = DaoUtil.get_db_cfg();
    // The name matches case-insensitively and the password is compared as its SHA-1 hex digest, so
    // stored passwd values must be in that form; any count above zero, duplicates included, counts
    // as success.
    int count = db.queryInt("select count(*) from user where lower(name) = ? and passwd = ?",
                                new Object[]{username.toLowerCase(), DigestUtils.shaHex(password)});
    db.close();
    return count > 0;
  }

  private boolean checkLdap(String username, String password) {
    Database db = DaoUtil.get_db_cfg();
    // Accounts whose ldap_id is 0 never reach the LDAP check.
    if (db.queryInt("select count(*) from user where lower(name) = ? and ldap_id = 0",
                                new Object[]{username.toLowerCase()}) > 0) {
      db.close();
      return false;
    }
    Query rs = db.query(new StringBuilder()
                .append("select a.ldap_dn ldap_dn, b.id id, b.host host, b.basedn basedn, b.ldap_type ldap_type from user a, ldap b")
                    .append(" where a.ldap_id = b.id and lower(a.name) = ?").toString(), new Object[]{username.toLowerCase()});
    String host = "";
    String basedn = "";
    int ldapType = 1;
    String dn = "";
    // With no joined row, host stays empty and the check below returns false.
    if (rs
             != null) {
      host = rs.getString("host");
      basedn = rs.getString("basedn");
      ldapType = rs.getInt("ldap_type");
      dn = rs.getString("ldap_dn");
      rs.close();
    }
    db.close();
    if (Strings.isEmpty(host)) {
      return false;
    }
    LdapClient ldapCheck;
    // Bind with the stored DN when there is one, otherwise with the login name
    if (Strings.isNotEmpty(dn)) {
      ldapCheck = new LdapClient(host, dn, password, basedn, ldapType, false);
    } else {
      ldapCheck = new LdapClient(host, username, password, basedn, ldapType, false);
    }
    // A successful connection with the user's credentials is the whole proof of identity; the
    // client is closed on both paths.
    if (ldapCheck.isConnected()) {
      ldapCheck.close();
      return true;
    }
    ldapCheck.close();
    return false;
  }

  public boolean login(String username, String password) {
    boolean result = false;
    if ((!Strings.isEmpty(username))
                                && !Strings.isEmpty(password)) {
      if ((checkDbLogin(username, password)
                                 || checkLdap(username, password))) {
        SessionDao dao = this.sessionDao;
        if (this.slave) {
          dao = SessionDaoFactory.create();
        }
        result = dao.createSession(this.ip, username);
      }
    }
    return result;
  }

  public void logout() {
    SessionDao dao = this.sessionDao;
    if (this.slave) {
      dao = SessionDaoFactory.create();
    }
    dao.deleteSession(ip);
  }

  public boolean create_ip_session(String ip, String username) {
    boolean result = false;
    if ((!Strings.isEmpty(ip))
                                && !Strings.isEmpty(username)) {
      SessionDao dao = this.sessionDao;
      if (this.slave) {
        dao = SessionDaoFactory.create();
      }
      result = dao.createSession(ip, username);
    }
    return result;
  }

  public boolean delete_ip_session(String ip) {
    boolean result = false;
    if (Strings.isEmpty(ip)) {
      return false;
    }
    SessionDao dao = this.sessionDao;
    if (this.slave) {
      dao = SessionDaoFactory.create();
    }
    result = dao.deleteSession(ip);
    return result;
  }

  public String find_user(String ip) {
    String result = "";
    if (Strings.isEmpty(ip)) {
      return result;
    }
    SessionDao dao = this.sessionDao;
    if (this.slave) {
      dao = SessionDaoFactory.create();
    }
    String userName = dao.findUser(ip);
    // The store's "/NOTFOUND" marker and null both become an empty string for callers.
    if ((userName
             != null)
                      && (!userName.equals("/NOTFOUND"))) {
      return userName;
    }
    return result;
  }
}

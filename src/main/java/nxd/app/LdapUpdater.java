/*
 * Keeps database users, groups and user-group memberships in step with one or more LDAP
 * directories, each described by a row of the ldap table. For a directory, update builds an
 * LdapClient from its row, fetches users, groups and membership pairs, and loads the database's
 * current users and groups. It then inserts and deletes the differences, and reloads the database
 * maps when anything changed so that new rows' ids are known. Memberships are compared as
 * "userId,grpId" strings, orphaned memberships are purged, and the shared "grp" and "user" caches
 * are cleared after any change. Most helpers open and close their own database connection.
 */
package nxd.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nxd.cache.Cache;
import app.Config;
import nxd.lib.Database;
import nxd.lib.Query;
import database.lib.Strings;
import database.lib.TokenUtil;
import app.Settings;
import app.DbHelper;
import nxd.ldap.LdapClient;

import org.apache.log4j.Logger;

/**
 * Runs as a thread whose run loop never returns; main and refreshAll offer a one-shot path without
 * starting the thread.
 */
public class LdapUpdater extends Thread {
    private Logger logger = null;
    private Settings settings = null;
    private Cache cache = null;

    public LdapUpdater() {
        // Names the thread so its activity can be told apart in thread dumps and logs.
        this.setName("LdapUpdater");
        this.logger = Logger.getLogger(getClass());
        // Shared cache whose "grp" and "user" regions are cleared by update after any change.
        this.cache = Cache.getInstance();
        this.settings = Settings.getInstance();
    }




    //-------------------------------------------------------------
    // Actual data import from LDAP server to database
    //-------------------------------------------------------------
    private LdapClient getLdapAgent(int ldapId){
        // Builds a connected client for one ldap row, or returns null if the row lookup yields
        // null or the connection fails.
        this.logger.debug("LdapUpdater.get_ldap_agent. ldap_id = "+ldapId);

        Database db = DbHelper.getInstance().getDbConfig();
        String sql = "select * from ldap where id = "+ldapId;
        Query rs = db.query(sql);

        if (rs == null) {
            db.close();
            return null;
        }

        // All row values are copied out before the result and connection are closed below.
        String host = rs.getString("host");
        String admin = rs.getString("admin");
        String passwd = rs.getString("passwd");
        String baseDn = rs.getString("basedn");
        int ldapType = rs.getInt("ldap_type");
        boolean followReferral = rs.getBoolean("follow_referral");
        String excludeKeyword = rs.getString("exclude_keyword");

        rs.close();
        db.close();


        //---------------------------------------------
        // Extract exclude users and exclude groups
        //---------------------------------------------
        String txt = excludeKeyword;
        // Bracketed tokens in exclude_keyword become excluded users; for example `[bob] "Domain
        // Admins" guests` gives users ["bob"] and groups ["Domain Admins", "guests"].
        List<String> list = new ArrayList<String>();
        Pattern pattern = Pattern.compile("\\[[^\\[\\]]*\\]");
        Matcher matcher = pattern.matcher(txt);
        while (matcher.find()) {
            // Strips only the opening and closing bracket, so "[bob]" becomes "bob"; an empty "[]"
            // is dropped by the check below.
            String t = matcher.group().replaceAll("^\\[|\\]$", "");
            if (! Strings.isEmpty(t)) {
                list.add(t);
            }
        }
        // Bracketed parts are removed before the group passes, so a user name is never read again
        // as a group.
        txt = txt.replaceAll(pattern.pattern(), "").trim();

        List<String> groups = new ArrayList<String>();
        // Double-quoted tokens become excluded groups, which lets a group name contain spaces.
        pattern = Pattern.compile("\"[^\"]*\"");
        matcher = pattern.matcher(txt);
        while (matcher.find()) {
            String t = matcher.group().replaceAll("\"", "");
            if (! Strings.isEmpty(t)) {
                groups.add(t);
            }
        }
        // Quoted parts are removed so that only bare words remain for the whitespace split.
        txt = txt.replaceAll(pattern.pattern(), "").trim();

        // Remaining bare words are also excluded groups; splitting empty text yields one empty
        // token, which the emptiness check discards.
        String[] a = txt.split("\\s+");
        for(String t : a) {
            if (! Strings.isEmpty(t)) {
                groups.add(t);
            }
        }


        // -----------------------------------------------------------
        LdapClient retval = new LdapClient(
            host, admin, passwd, baseDn, ldapType, followReferral
        );
        // Exclusion lists are set on the client before update calls fetch.
        retval.excludeUsers = list.toArray(new String[0]);
        retval.excludeGroups = groups.toArray(new String[0]);


        // The client is closed on failure so the caller only ever receives a connected client or
        // null.
        if (! retval.isConnected()) {
            retval.close();
            return null;
        }

        return retval;
    }


    //-------------------------------------------------------------
    private Object[] getDbMap(int ldapId) {
        // Returns {users of this directory keyed by name, group ids keyed by name}; update casts
        // the two elements back to their map types.
        this.logger.debug("LdapUpdater.get_db_map. ldap_id = "+ldapId);

        Database db = DbHelper.getInstance().getDbConfig();

        //-----------------------------------------------
        // {name:user entry, ...}
        //-----------------------------------------------
        Map<String, UserEntry> userMap = new HashMap<String, UserEntry>();
        // Only users belonging to this directory are loaded, so insertUser and deleteUser compare
        // against this directory alone.
        String sql = "select id, name, ldap_dn from user where ldap_id = "+ldapId;
        Query rs = db.executeQuery(sql);
        while (rs.next()) {
            int id = rs.getInt("id");
            String name = rs.getString("name");
            String ldapDn = rs.getString("ldap_dn");
            userMap.put(name, new UserEntry(id, name, ldapDn));
        }
        rs.close();

        //-----------------------------------------------
        // {name:grp_id, ...}
        //-----------------------------------------------
        Map<String, String> grpMap = new HashMap<String, String>();
        // Groups are loaded for every directory (ldap_id > 0), not only this one, so a group name
        // already held by another directory is not inserted again.
        sql = "select id, name from grp where ldap_id > 0";
        rs = db.executeQuery(sql);
        while (rs.next()) {
            grpMap.put(rs.getString("name"), rs.getString("id"));
        }
        rs.close();

        db.close();

        return new Object[]{userMap, grpMap};
    }

    //-------------------------------------------------------------
    private Map<String, String> getDbRelMap(int ldapId) {
        // Returns this directory's memberships as a set of "userId,grpId" keys; the map values are
        // always null.
        this.logger.debug("LdapUpdater.get_db_rel_map. ldap_id = "+ldapId);

        Database db = DbHelper.getInstance().getDbConfig();

        Map<String, String> relMap = new HashMap<String, String>();
        String sql = "select user_id, grp_id from user_grp where ldap_id = "+ldapId;
        Query rs = db.executeQuery(sql);
        while (rs.next()) {
            StringBuilder buf = new StringBuilder();
            buf.append(rs.getString("user_id"));
            buf.append(',');
            buf.append(rs.getString("grp_id"));
            // The key format must match getLdapRelMap so insertRel and deleteRel can compare the
            // two sets by string equality.
            relMap.put(buf.toString(), null);
        }
        rs.close();

        db.close();

        return relMap;
    }

    //-------------------------------------------------------------
    private int insertUser(
        Map<String, UserEntry> dbUserMap, Map<String, UserEntry> ldapUserMap, int ldapId
    ) {

        // Inserts LDAP users missing from this directory's database map and refreshes changed
        // ldap_dn values; returns only the number of inserted rows.
        this.logger.debug("LdapUpdater.insert_user. ldap_id = "+ldapId);

        int retval = 0;
        String sql = null;
        Database db = DbHelper.getInstance().getDbConfig();

        for(UserEntry ldapUser : ldapUserMap.values()) {
            UserEntry dbUser = dbUserMap.get(ldapUser.name);

            //---------------------------------------------
            // create user entry if user NOT exists
            //---------------------------------------------
            if (dbUser == null) {
                sql = "select count(*) from user where lower(name) = ?";
                // The name check is case-insensitive and covers users of any source, so an
                // existing "Bob" blocks importing "bob" from this directory.
                int n = db.queryInt(sql, new String[]{ldapUser.name.toLowerCase()});
                if (n > 0) {
                    continue;
                }

                // A fresh token is generated for each new user with argument 8 before the insert.
                String token = TokenUtil.gen_token(db, 8);

                sql = "insert into user(name, ldap_id, token, ldap_dn)"
                    +" values(?, ?, ?, ?)";
                boolean ok = db.update(sql, new Object[]{
                    ldapUser.name, ldapId, token, ldapUser.ldapDn
                });
                if (ok) {
                    // Only successful inserts are counted, and that count drives the reload and
                    // cache clearing in update.
                    retval++;
                }
            }
            //---------------------------------------------
            // update ldap_dn if it has changed
            //---------------------------------------------
            else if (! Strings.isEqual(ldapUser.ldapDn, dbUser.ldapDn)) {
                // A changed ldap_dn is written but not counted, so on its own it causes neither a
                // reload nor a cache clear.
                sql = "update user set ldap_dn = ? where name = ? and ldap_id = ?";
                db.update(sql, new Object[]{ldapUser.ldapDn, ldapUser.name, ldapId});
            }
        }


        //----------------------------------------------------
        db.close();

        return retval;
    }

    //-------------------------------------------------------------
    private int deleteUser(
        Map<String, UserEntry> dbNewUserMap, Map<String, UserEntry> newUserMap, int ldapId
    ) {
        // Deletes this directory's database users that no longer appear in LDAP; update passes the
        // database map first and the LDAP map second.
        this.logger.debug("LdapUpdater.delete_user. ldap_id = "+ldapId);

        int retval = 0;
        String sql = null;
        Database db = DbHelper.getInstance().getDbConfig();

        for (UserEntry newUser : dbNewUserMap.values()) {
            if (newUserMap.get(newUser.name) == null) {
                // The count query confirms the row still exists for this directory before deleting
                // it; memberships of deleted users are left for deleteOrphanRel.
                sql = "select count(*) from user where name = ? and ldap_id = ?";
                int n = db.queryInt(sql, new Object[]{newUser.name, ldapId});
                if (n <= 0) {
                    continue;
                }

                sql = "delete from user where name = ? and ldap_id = ?";
                boolean ok = db.update(sql, new Object[]{newUser.name, ldapId});
                if (ok) {
                    retval++;
                }
            }
        }


        //----------------------------------------------------
        db.close();

        return retval;
    }

    //-------------------------------------------------------------
    private int insertGrp(
        Map<String, String> oldGrpMap, Map<String, String> newGrpMap, int ldapId
    ) {
        // Inserts LDAP group names not yet known in the database, tagging each new row with this
        // directory's id.
        this.logger.debug("LdapUpdater.insert_grp. ldap_id = "+ldapId);

        int retval = 0;
        String sql = null;
        Database db = DbHelper.getInstance().getDbConfig();


        for(String name : newGrpMap.keySet()) {
            if (! oldGrpMap.containsKey(name)) {
                sql = "select id from grp where name = ? and ldap_id > 0";
                // A group found here is put into the caller's map and not counted, so its id is
                // still available for membership mapping even if update does not reload.
                int id = db.queryInt(sql, new String[]{name});
                if (id > 0) {
                    oldGrpMap.put(name, id+"");
                    continue;
                }

                sql = "insert into grp(name, ldap_id) values(?, ?)";
                boolean ok = db.update(sql, new Object[]{name, ldapId});
                if (ok) {
                    retval++;
                }
            }
        }


        //*******************************************************
        db.close();

        return retval;
    }

    //-------------------------------------------------------------
    private int deleteGrp(
        Map<String, String> dbNewGrpMap, Map<String, String> newGrpMap, int ldapId
    ) {
        // Deletes groups missing from LDAP; because the database map spans all directories, the
        // count check scoped to this ldap_id keeps other directories' groups from being deleted.
        this.logger.debug("LdapUpdater.delete_grp. ldap_id = "+ldapId);

        int retval = 0;
        String sql = null;
        Database db = DbHelper.getInstance().getDbConfig();

        for (String name : dbNewGrpMap.keySet()) {
            if (! newGrpMap.containsKey(name)) {
                sql = "select count(*) from grp where name = ? and ldap_id = ?";
                int n = db.queryInt(sql, new Object[]{name, ldapId});
                if (n <= 0) {
                    continue;
                }

                sql = "delete from grp where name = ? and ldap_id = ?";
                boolean ok = db.update(sql, new Object[]{name, ldapId});
                if (ok) {
                    retval++;
                }
            }
        }


        //----------------------------------------------------
        db.close();

        return retval;
    }

    //-------------------------------------------------------------
    private int insertRel(
        Map<String, String> oldRelMap, Map<String, String>newRelMap, int ldapId
    ) {
        // Inserts memberships present in LDAP but absent from the database, by splitting each
        // "userId,grpId" key back into its two ids.
        this.logger.debug("LdapUpdater.insert_rel. ldap_id = "+ldapId);

        int retval = 0;
        String sql = null;
        Database db = DbHelper.getInstance().getDbConfig();

        for (String comp : newRelMap.keySet()) {
            if (! oldRelMap.containsKey(comp)) {
                String[] toks = comp.split(",");
                // Malformed keys without a comma are skipped rather than inserted with a missing
                // id.
                if (toks.length < 2) {
                    continue;
                }
                String userId = toks[0];
                String grpId = toks[1];

                sql = "insert into user_grp(user_id, grp_id, ldap_id)"
                    +" values(?, ?, ?)";
                boolean ok = db.update(sql, new Object[]{userId, grpId, ldapId});
                if (ok) {
                    retval++;
                }
            }
        }


        //----------------------------------------------------
        db.close();

        return retval;
    }

    //-------------------------------------------------------------
    private int deleteRel(
        Map<String, String> dbNewRelMap, Map<String, String>newRelMap, int ldapId
    ) {

        // Deletes this directory's memberships that LDAP no longer reports, using the same key
        // split as insertRel.
        this.logger.debug("LdapUpdater.delte_rel. ldap_id = "+ldapId);

        int retval = 0;
        String sql = null;
        Database db = DbHelper.getInstance().getDbConfig();

        for (String comp : dbNewRelMap.keySet()) {
            if (! newRelMap.containsKey(comp)) {
                String[] toks = comp.split(",");
                if (toks.length < 2) {
                    continue;
                }
                String userId = toks[0];
                String grpId = toks[1];

                // The ldap_id condition limits deletion to rows this directory owns.
                sql = "delete from user_grp where user_id = ? and grp_id = ? and ldap_id = ?";
                boolean ok = db.update(sql, new Object[]{userId, grpId, ldapId});
                if (ok) {
                    retval++;
                }
            }
        }


        //----------------------------------------------------
        db.close();

        return retval;
    }



    //-------------------------------------------------------------
    private int deleteOrphanRel() {
        // Purges memberships, across all directories, whose user or group row no longer exists,
        // such as those left behind by deleteUser and deleteGrp.
        this.logger.debug("LdapUpdater.delte_rel for orphan data.");

        int retval = 0;
        String sql = null;
        Database db = DbHelper.getInstance().getDbConfig();

        sql = "select count(*) from user_grp where user_id not in (select id from user)"
            +" or grp_id not in (select id from grp)";
        // Rows are counted before the delete, since the delete reports only success or failure; a
        // failed delete resets the count to 0.
        retval = db.queryInt(sql);

        sql = "delete from user_grp where user_id not in (select id from user)"
            +" or grp_id not in (select id from grp)";
        boolean ok = db.update(sql);
        if (! ok) {
            retval = 0;
        }

        db.close();

        return retval;
    }

    //-------------------------------------------------------------
    private Map<String, String> getLdapRelMap(
        Map<String, UserEntry> dbNewUserMap, Map<String, String>dbNewGrpMap,
        List<String[]> relList
    ) {
        // Converts LDAP membership pairs of names into "userId,grpId" keys using the database
        // maps, which must already contain ids for newly inserted users and groups.
        this.logger.debug("LdapUpdater.get_ldap_rel_map.");

        Map<String, String> ldapRelMap = new HashMap<String, String>();

        for (String[] t : relList) {
            // Each pair is [user name, group name]; names not found in the database, such as users
            // skipped by insertUser, are dropped.
            UserEntry userRec = dbNewUserMap.get(t[0]);
            if (userRec == null) {
                this.logger.info("LdapUpdater.get_ldap_rel_mep, No ldap_user!");
                continue;
            }

            String grpId = dbNewGrpMap.get(t[1]);
            // A zero user id or a missing group id also drops the pair, so only resolvable
            // memberships reach insertRel.
            if (userRec.id == 0) {
                this.logger.info("LdapUpdater.get_ldap_rel_mep, Missing user_id!");
                continue;
            }
            if (Strings.isEmpty(grpId)) {
                this.logger.info("LdapUpdater.get_ldap_rel_mep, Missing grp_id!");
                continue;
            }

            StringBuilder buf = new StringBuilder();
            buf.append(userRec.id+"");
            buf.append(',');
            buf.append(grpId);
            ldapRelMap.put(buf.toString(), null);
        }


        //**********************************************************
        return ldapRelMap;
    }

    //-------------------------------------------------------------
    public String update(int ldapId) {
        // Runs one full sync for a directory and returns a summary of counts, or null when the
        // connection fails, a timeout is reported, or LDAP returns no users.
        Object[] import_result = null;


        // ---------------------------------------------------------------
        // Connect and Download from LDAP Server
        // ---------------------------------------------------------------
        LdapClient ldapAgent = this.getLdapAgent(ldapId);
        if (ldapAgent == null) {
            this.logger.error("LdapUpdater.update, LDAP connection failed, "+ldapId);
            return null;
        }
        this.logger.info("LdapUpdater.update, Importing from "+ldapAgent.toString());

        import_result = ldapAgent.fetch();
        // Errors other than a timeout are logged but do not stop the sync; whatever fetch returned
        // is still applied.
        if (ldapAgent.getError().length() > 0) {
            this.logger.error("LdapUpdater.update, Error from LDAP, "+ldapAgent.getError());
            if (ldapAgent.getError().contains("timeout")) {
                this.logger.error("LdapUpdater.update, We have read timeout error! We bypass LDAP update this time!");
                ldapAgent.close();
                return null;
            }
        }


        // fetch returns {users by name, groups by name, list of [user name, group name] pairs}.
        Map<String, UserEntry> newUserMap   = (Map<String, UserEntry>)import_result[0];
        Map<String, String>    newGrpMap    = (Map<String, String>)import_result[1];
        List<String[]>         newRelList   = (List<String[]>)import_result[2];

        // Aborting on an empty user set stops deleteUser from removing every user of this
        // directory.
        if (newUserMap.isEmpty()) {
            this.logger.error("LdapUpdater.update, No user imported from LDAP server!");
            ldapAgent.close();
            return null;
        }

        // ---------------------------------------------------------------
        // GET users, groups from DATABASE
        // ---------------------------------------------------------------
        Object[] ret = this.getDbMap(ldapId);
        Map<String, UserEntry> oldUserMap = (Map<String, UserEntry>)ret[0];
        Map<String, String>    oldGrpMap  = (Map<String, String>)ret[1];


        //----------------------------------------------
        // Compare and Update the DATABASE
        //----------------------------------------------
        int stat[] = new int[6];
        int totalDiff = 0;

        // Users and groups are synced before memberships, because membership keys need the
        // database ids of both.
        stat[0] = this.insertUser(oldUserMap, newUserMap, ldapId); totalDiff += stat[0];
        stat[1] = this.deleteUser(oldUserMap, newUserMap, ldapId); totalDiff += stat[1];
        stat[2] = this.insertGrp(oldGrpMap, newGrpMap, ldapId);    totalDiff += stat[2];
        stat[3] = this.deleteGrp(oldGrpMap, newGrpMap, ldapId);    totalDiff += stat[3];



        // -------------------------------------------------------------
        // Reloading due to new or removed user or group happen
        // -------------------------------------------------------------
        if (totalDiff > 0) {
            // Reloading picks up ids of rows just inserted; without it getLdapRelMap would drop
            // memberships of new users and groups.
            ret = this.getDbMap(ldapId);
            oldUserMap = (Map<String, UserEntry>)ret[0];
            oldGrpMap = (Map<String, String>)ret[1];
        }



        //--------------------------------------------------------------------
        // Get relationships from Database
        //--------------------------------------------------------------------
        Map<String, String> oldRelMap = this.getDbRelMap(ldapId);


        //--------------------------------------------------------------------
        // Get relationships from LDAP server
        //--------------------------------------------------------------------
        Map<String, String> newRelMap = this.getLdapRelMap(oldUserMap, oldGrpMap, newRelList);


        //--------------------------------------------------------------------
        // Process differences between rel_old and rel_new
        //--------------------------------------------------------------------
        stat[4] = this.insertRel(oldRelMap, newRelMap, ldapId); totalDiff += stat[4];
        // Deleted memberships also include orphans purged from any directory, and both feed
        // totalDiff.
        stat[5] = this.deleteRel(oldRelMap, newRelMap, ldapId);
        stat[5] += this.deleteOrphanRel();
        totalDiff += stat[5];



        //-------------------------------------------------
        // clear cache
        //-------------------------------------------------
        if (totalDiff > 0) {
            // Clearing happens only when at least one row was added or deleted, so a sync with no
            // changes keeps cached data.
            this.cache.clear("grp");
            this.cache.clear("user");
        }


        //-------------------------------------------------
        String format = "Added user = %s, Deleted user = %s, Added group = %s, Deleted group = %s, Added relation = %s, Deleted relation = %s";
        // For example two new users and one removed membership give "Added user = 2, Deleted user
        // = 0, ..., Deleted relation = 1".
        String retval = String.format(format, stat[0], stat[1], stat[2], stat[3], stat[4], stat[5]);
        this.logger.info(retval);


        //-------------------------------------------------
        ldapAgent.close();


        //-------------------------------------------------
        return retval;
    }

    //-------------------------------------------------------------
    public void refreshAll(){
        // Syncs every configured directory once, ignoring period; each update opens its own
        // connections while this result set is still being read.
        String sql = "select * from ldap";
        Database db = DbHelper.getInstance().getDbConfig();
        Query rs = db.executeQuery(sql);
        while(rs.next()){
            int ldapId = rs.getInt("id");
            this.update(ldapId);
        }
        rs.close();
        db.close();
    }

    //-------------------------------------------------------------
    @Override
    public void run() {
        String sql = null;
        Database db = null;
        Query rs = null;


        int cnt = 0;
        // Polls once a second and scans the ldap table only when Config.getVersion returns a value
        // different from the last one seen.
        while (true) {
            Strings.sleep(1000);

            //---------------------------------------------
            int config_version = Config.getVersion();
            // cnt starts at 0, so a first version of 0 is treated as already handled.
            if (config_version == cnt) {
                continue;
            }
            cnt = config_version;

            //---------------------------------------------
            sql = "select * from ldap";
            db = DbHelper.getInstance().getDbConfig();
            rs = db.executeQuery(sql);
            while(rs.next()) {
                int id = rs.getInt("id");
                int period = rs.getInt("period");

                // A period of zero or less leaves the directory out of this loop.
                if (period <= 0) {
                    continue;
                }

                // A directory runs when the version is a multiple of its period; with period 3 it
                // runs at versions 3, 6, 9 and skips the others.
                if (cnt % period != 0) {
                    continue;
                }

                update(id);
            }
            rs.close();
            db.close();
        }
    }

    //-------------------------------------------------------------
    public static void main(String[] args) {
        // One-shot entry point: builds the updater and runs refreshAll on the calling thread
        // without starting the polling loop.
        LdapUpdater u = new LdapUpdater();
        u.refreshAll();
    }
}

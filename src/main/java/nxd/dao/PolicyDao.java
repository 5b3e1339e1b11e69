/*
 * Data access for policy records, which are read from, inserted into, updated in and deleted from
 * a configuration database reached through DaoUtil.get_db_cfg(); each method opens its own
 * connection and closes it before returning. Reads go through toPolicy, which turns a row into a
 * PolicyData and rebuilds the block and quota category lists, each entry marked from the stored
 * category bits. Writes store booleans through Convert.bool_to_str and clear the inherited
 * "policy" cache only when they succeed. Deletion refuses system policies and cleans up the user,
 * group, whitelist and keyword links that point at the removed policy.
 */
package nxd.dao;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import nxd.data.CategoryData;
import nxd.data.PolicyData;
import database.lib.Convert;
import nxd.lib.Database;
import nxd.lib.Query;
import database.lib.Strings;

public class PolicyDao extends FirstDao
{
    /**
     * Checks the system_flag column on a connection of its own, separate from the caller's; a
     * missing id counts 0 and so is treated as not a system policy.
     */
    private boolean isSystemPolicy(int id)
    {
        Database db = DaoUtil.get_db_cfg();
        
        int count = db.queryInt("select count(*) from policy where id = ? and " +
                "system_flag = 'TRUE'", new Object [] { id });
        
        db.close();
        
        if (count > 0)
            return true;
        
        return false;
    }
    
    public int select_count()
    {
        Database db = DaoUtil.get_db_cfg();

        // The format string has no placeholders, so String.format leaves the SQL unchanged.
        int count = db.queryInt(String.format(
                "select count(*) from policy"));

        db.close();

        return count;
    }
    
    /**
     * Reads the row the Query is currently on, so callers must have positioned it already;
     * booleans come from rs.getBoolean, except system_flag, which is read as a string and passed
     * through Convert.toBoolean.
     */
    private PolicyData toPolicy(Query rs)
    {        
        PolicyData p = new PolicyData();

        p.id = rs.getInt("id");
        p.name = rs.getString("name");
        p.points = rs.getInt("points");
        p.description = rs.getString("description");
        p.enable_filter = rs.getBoolean(
                "enable_filter");
        p.block_all = rs.getBoolean(
                "block_all");
        p.block_unclass = rs.getBoolean(
                "block_unclass");
        p.log_only = rs.getBoolean(
                "log_only");
        p.quota = rs.getInt("quota");
        p.quota_all = rs.getBoolean("quota_all");
        
        p.max_domain_len = rs.getInt(
                "max_domain_len");

        p.block_covert_chan = rs.getBoolean(
                "block_covert_chan");
        
        p.block_mailer_worm = rs.getBoolean(
                "block_mailer_worm");
        
        p.block_dns_rebinding = rs.getBoolean(
                "block_dns_rebinding");
        
        p.a_record_only = rs.getBoolean(
                "a_record_only");
        
        p.bwdt_limit = rs.getInt("bwdt_limit");
        
        p.ad_remove = rs.getBoolean("ad_remove");
        
        p.system_flag = Convert.toBoolean(rs.getString("system_flag"));
        
        p.disable_application_control = rs.getBoolean(
                "disable_application_control");
        
        p.disable_proxy = rs.getBoolean(
                "disable_proxy");
        
        p.safe_search = rs.getBoolean(
                "safe_search");
        
        p.bt_stime = rs.getString("bt_stime");
        p.bt_etime = rs.getString("bt_etime");
        
        p.block_category = rs.getString("block_category");

        // Mark the categories whose ids are set in the stored category bits
        BitSet bs = Convert.to_bitset(p.block_category);
        
        // Every call loads the system and custom category lists, and does so twice per row, so
        // select_list costs four category loads for each policy it returns.
        List<CategoryData> clist = new CategorySystemDao().select_list();
        clist.addAll(new CategoryCustomDao().select_list());

        for (CategoryData d : clist)
        {
            if (bs.get(d.id))
                d.check_flag = true;
        }
        
        p.block_category_list = clist;

        p.quota_category = rs.getString("quota_category");

        BitSet qbs = Convert.to_bitset(p.quota_category);
        
        // The quota list comes from its own select_list calls rather than from clist, so its
        // check_flag marks follow only the quota_category bits.
        List<CategoryData> qclist = new CategorySystemDao().select_list();
        qclist.addAll(new CategoryCustomDao().select_list());

        for (CategoryData d : qclist)
        {
            if (qbs.get(d.id))
                d.check_flag = true;
        }
        
        p.quota_category_list = qclist;

        return p;
    }
    
    /**
     * Sorting system_flag in descending order puts 'TRUE' rows before 'FALSE', so system policies
     * come first; lower(name) then sorts names case-insensitively within each group.
     */
    public List<PolicyData> select_list()
    {
        List<PolicyData> plist = new ArrayList<PolicyData>();

        Database db = DaoUtil.get_db_cfg();
        
        Query rs = db.executeQuery(String.format(
                        "select * from policy order by system_flag " +
                        "desc, lower(name)"));

        while (rs.next())
            plist.add(toPolicy(rs));

        rs.close();
        db.close();
        
        return plist;
    }

    /**
     * Returns false for a system policy or a database exception, and true otherwise; the cache is
     * cleared only on the true path.
     */
    public boolean delete(int policy_id)
    {
        if (isSystemPolicy(policy_id))
        {
            log.error("You can't delete a system policy!");
            return false;
        }

        Database db = DaoUtil.get_db_cfg();

        try
        {
            // Users and groups of the deleted policy are moved to policy 1
            db.update(
                    "update user set policy_id = ? where policy_id = ?",
                    new Object [] { 1, policy_id });

            db.update(
                    "update grp set policy_id = ? where policy_id = ?",
                    new Object [] { 1, policy_id });

            // The system_flag = 'FALSE' condition repeats the isSystemPolicy check inside the
            // statement itself.
            db.update("delete from policy where id = ? and " +
                    "system_flag = 'FALSE'",
                    new Object [] { policy_id });

            Query rs = db.executeQuery("select wh_id from wh_policy where policy_id = ?", 
                    new Object [] { policy_id });

            while (rs.next())
            {
                int wh_id = rs.getInt("wh_id");

                // The count is taken before the wh_policy rows for this policy are deleted, so the
                // policy's own link is included: if entry 7 is linked to policies 3 and 5,
                // deleting 3 sees a count of 2 and leaves the flags alone, while an entry linked
                // only to 3 counts 1 and is reset.
                int count = db.queryInt("select count(*) from wh_policy where " +
                        "wh_id = ?", new Object [] { wh_id });
                
                // Reset the flags of entries used by this policy only
                if (count == 1)
                {
                    db.update("update whitelist set bypass_auth = 'FALSE', bypass_filter = 'FALSE', " +
                            "bypass_log = 'FALSE', admin_block = 'FALSE' where id = ?", 
                            new Object [] { wh_id });
                }
            }

            rs.close();
            
            // This runs only after the loop, because deleting the links first would make the
            // counts above exclude this policy.
            db.update("delete from wh_policy where policy_id = ?", 
                    new Object [] { policy_id });

            rs = db.executeQuery("select whkw_id from whkw_policy where policy_id = ?", 
                    new Object [] { policy_id });

            while (rs.next())
            {
                int whkw_id = rs.getInt("whkw_id");

                // This follows the same rule as the whitelist loop.
                int count = db.queryInt("select count(*) from whkw_policy where " +
                        "whkw_id = ?", new Object [] { whkw_id });
                
                if (count == 1)
                {
                    db.update("update whitelist_kw set bypass_auth = 'FALSE', bypass_filter = 'FALSE', " +
                            "bypass_log = 'FALSE', admin_block = 'FALSE' where id = ?", 
                            new Object [] { whkw_id });
                }
            }

            rs.close();
            
            db.update("delete from whkw_policy where policy_id = ?", 
                    new Object [] { policy_id });
        }
        catch (Exception e)
        {
            // Any failure in the try block lands here; the finally block still closes the
            // connection, and the cache is not cleared.
            log.error("DB error!");            
            return false;
        }
        finally
        {
            db.close();
        }
        
        cache.clear("policy");

        return true;
    }

    /**
     * Stops at the first failing check, logs its message and returns false; the duplicate check
     * matches on name only.
     */
    private boolean validate(PolicyData p)
    {
        if (!ParamTest.is_valid_name_len(p.name))
        {
            log.error(ParamTest.ERR_NAME_LEN);
            return false;
        }

        if (!ParamTest.is_valid_name_char(p.name))
        {
            log.error("Only alphabet, number, underscore allowed in name!");
            return false;
        }
        
        if (ParamTest.is_dup_policy(p.name))
        {
            log.error("Policy already exists!");
            return false;
        }
        
        return true;
    }

    public boolean insert(PolicyData p)
    {
        // Validation runs on the caller's name, before the copy path replaces p, so a copied
        // policy is checked under its new name.
        p.sanitize();

        if (!validate(p))
            return false;

        // Copy the settings of an existing policy under the new name
        if (p.copy_id > 0)
        {
            // A copy_id that matches no row makes select_one return null, and the insert is
            // abandoned.
            PolicyData tmp_p = select_one(p.copy_id);
            if (tmp_p == null)
            {
                log.error("No policy to copy!");
                return false;
            }

            tmp_p.name = p.name;
            tmp_p.description = p.description;

            // From here on only name and description come from the input; every other stored
            // field, including the raw block_category and quota_category strings, is taken from
            // the source policy.
            p = tmp_p;
        }

        Database db = DaoUtil.get_db_cfg();

        // The insert lists 23 columns and 23 placeholders; the parameter array below must follow
        // this exact column order, so any added column needs a matching "?" and argument at the
        // same position. system_flag is not written by this statement.
        String sql = "insert into policy(";

        sql += "name, description, points, enable_filter, block_all";
        sql += ", block_unclass, ad_remove, max_domain_len, block_covert_chan";
        sql += ", block_mailer_worm, block_dns_rebinding, a_record_only";
        sql += ", quota_all, quota, bwdt_limit, log_only";
        sql += ", block_category, quota_category, disable_application_control, disable_proxy";
        sql += ", safe_search, bt_stime, bt_etime";

        sql += ")";
        sql += " values(";

        sql += "?, ?, ?, ?, ?";
        sql += ", ?, ?, ?, ?";
        sql += ", ?, ?, ?";
        sql += ", ?, ?, ?, ?";
        sql += ", ?, ?, ?, ?";
        sql += ", ?, ?, ?";
        
        sql += ")";

        boolean ok = db.update(sql,
                new Object [] 
                { 
                    p.name, p.description, p.points,
                    Convert.bool_to_str(p.enable_filter),
                    Convert.bool_to_str(p.block_all),
                    Convert.bool_to_str(p.block_unclass),
                    Convert.bool_to_str(p.ad_remove),
                    p.max_domain_len,
                    Convert.bool_to_str(p.block_covert_chan),
                    Convert.bool_to_str(p.block_mailer_worm),
                    Convert.bool_to_str(p.block_dns_rebinding),
                    Convert.bool_to_str(p.a_record_only),
                    Convert.bool_to_str(p.quota_all),
                    p.quota,
                    p.bwdt_limit,
                    Convert.bool_to_str(p.log_only),
                    p.block_category,
                    p.quota_category,
                    Convert.bool_to_str(p.disable_application_control),
                    Convert.bool_to_str(p.disable_proxy),
                    Convert.bool_to_str(p.safe_search),
                    p.bt_stime, p.bt_etime
                });
        // The connection is closed before ok is checked, so it is released on both outcomes.
        db.close();

        if (!ok)
        {
            log.error("DB error!");            
            return false;
        }

        cache.clear("policy");
        
        return true;
    }

    // Returns null when the query gives no result
    private PolicyData queryOne(String sql, Object [] params)
    {
        Database db = DaoUtil.get_db_cfg();
        
        Query rs = db.query(sql, params);

        if (rs == null)
        {
            db.close();
            return null;
        }

        PolicyData p = toPolicy(rs);
        
        rs.close();
        db.close();
        
        return p;
    }

    /**
     * Returns null when no policy has that id, which the copy path in insert relies on.
     */
    public PolicyData select_one(int id)
    {
        String sql = "select * from policy where id = ?";
        
        return queryOne(sql, new Object [] { id });
    }

    /**
     * Name and system_flag are not in the SET list, so this method cannot rename a policy or
     * change whether it is a system one, and it does not call validate.
     */
    public boolean update(PolicyData p)
    {
        p.sanitize();
        
        String category_list = "";
        
        // A null array yields an empty string, which overwrites the stored block categories rather
        // than keeping them.
        if (p.block_category_arr != null)
            category_list = Strings.join(p.block_category_arr, ",");
        
        String quota_category_list = "";
        
        if (p.quota_category_arr != null)
            quota_category_list = Strings.join(p.quota_category_arr, ",");
        
        // The 22 SET columns plus the id give 23 parameters; here quota comes before quota_all,
        // unlike in insert, so the array below must keep this statement's order.
        String sql = "update policy set ";
        
        sql += "points = ?";
        sql += ", description = ?";
        sql += ", enable_filter = ?";
        sql += ", block_all = ?";
        sql += ", block_unclass = ?";
        sql += ", ad_remove = ?";
        sql += ", max_domain_len = ?";
        sql += ", block_covert_chan = ?";
        sql += ", block_mailer_worm = ?";
        sql += ", block_dns_rebinding = ?";
        sql += ", a_record_only = ?";

        sql += ", quota = ?";
        sql += ", quota_all = ?";
        sql += ", bwdt_limit = ?";
        sql += ", log_only = ?";
        sql += ", disable_application_control = ?";
        sql += ", disable_proxy = ?";
        sql += ", safe_search = ?";
        sql += ", block_category = ?";
        sql += ", quota_category = ?";
        sql += ", bt_stime = ?";
        sql += ", bt_etime = ?";

        sql += " where id = ?";
        
        // updateAndClose runs the update and closes the connection in one call, so no local
        // Database handle is kept.
        boolean ok = DaoUtil.get_db_cfg().updateAndClose(sql,
                new Object [] 
                { 
                    p.points,
                    p.description,
                    Convert.bool_to_str(p.enable_filter),
                    Convert.bool_to_str(p.block_all),
                    Convert.bool_to_str(p.block_unclass),
                    Convert.bool_to_str(p.ad_remove),
                    p.max_domain_len,
                    Convert.bool_to_str(p.block_covert_chan),
                    Convert.bool_to_str(p.block_mailer_worm),
                    Convert.bool_to_str(p.block_dns_rebinding),
                    Convert.bool_to_str(p.a_record_only),
                    p.quota,
                    Convert.bool_to_str(p.quota_all),
                    p.bwdt_limit,
                    Convert.bool_to_str(p.log_only),
                    Convert.bool_to_str(p.disable_application_control),
                    Convert.bool_to_str(p.disable_proxy),
                    Convert.bool_to_str(p.safe_search),
                    category_list,
                    quota_category_list,
                    p.bt_stime, p.bt_etime,
                    p.id
                });
        
        if (!ok)
        {
            log.error("DB error!");            
            return false;
        }
        
        // Reached only when the update reports success, like the cache clears in insert and
        // delete.
        cache.clear(
                "policy");

        return true;
    }
}

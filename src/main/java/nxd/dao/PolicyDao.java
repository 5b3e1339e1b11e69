package nxd.dao;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import nxd.data.CategoryData;
import nxd.data.PolicyData;
import database.lib.Convert;
import database.lib.Db;
import database.lib.DbResult;

public class PolicyDao extends FirstDao
{
    private boolean isSystemPolicy(int id)
    {
        Db db = DaoUtil.get_db_cfg();
        
        int count = db.query_int_args("select count(*) from policy where id = ? and " +
                "system_flag = 'TRUE'", new Object [] { id });
        
        db.close();
        
        // Any row with this id and system_flag 'TRUE' marks the policy as a system policy.
        if (count > 0)
            return true;
        
        return false;
    }
    
    public int select_count()
    {
        Db db = DaoUtil.get_db_cfg();

        int count = db.query_int(String.format(
                "select count(*) from policy"));

        db.close();

        return count;
    }
    
    private PolicyData toPolicy(DbResult rs)
    {        
        PolicyData p = new PolicyData();

        p.id = rs.get_int("id");
        p.name = rs.get_str("name");
        p.points = rs.get_int("points");
        p.description = rs.get_str("description");
        p.enable_filter = rs.get_bool(
                "enable_filter");
        p.block_all = rs.get_bool(
                "block_all");
        p.block_unclass = rs.get_bool(
                "block_unclass");
        p.log_only = rs.get_bool(
                "log_only");
        p.quota = rs.get_int("quota");
        p.quota_all = rs.get_bool("quota_all");
        
        p.max_domain_len = rs.get_int(
                "max_domain_len");

        p.block_covert_chan = rs.get_bool(
                "block_covert_chan");
        
        p.block_mailer_worm = rs.get_bool(
                "block_mailer_worm");
        
        p.block_dns_rebinding = rs.get_bool(
                "block_dns_rebinding");
        
        p.a_record_only = rs.get_bool(
                "a_record_only");
        
        p.bwdt_limit = rs.get_number("bwdt_limit");
        
        p.ad_remove = rs.get_bool("ad_remove");
        
        p.system_flag = Convert.to_bool(rs.get_str("system_flag"));
        
        p.disable_application_control = rs.get_bool(
                "disable_application_control");
        
        p.disable_proxy = rs.get_bool(
                "disable_proxy");
        
        p.safe_search = rs.get_bool(
                "safe_search");
        
        p.bt_stime = rs.get_str("bt_stime");
        p.bt_etime = rs.get_str("bt_etime");
        
        p.block_category = rs.get_str("block_category");

        // Mark the categories whose ids are set in the stored category bits
        BitSet bs = Convert.to_bitset(p.block_category);
        
        // Each call reads both category tables twice, and select_list does this for every policy
        // row.
        List<CategoryData> clist = new CategorySystemDao().select_list();
        clist.addAll(new CategoryCustomDao().select_list());

        for (CategoryData d : clist)
        {
            // Category ids index the bit set directly, so the category with id 5 is checked when
            // bit 5 is set.
            if (bs.get(d.id))
                d.check_flag = true;
        }
        
        p.block_category_list = clist;

        p.quota_category = rs.get_str("quota_category");

        BitSet qbs = Convert.to_bitset(p.quota_category);
        
        // A second, separate list is loaded because check_flag is set on the CategoryData objects
        // themselves. Reusing clist would mix block and quota marks.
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
    
    public List<PolicyData> select_list()
    {
        List<PolicyData> plist = new ArrayList<PolicyData>();

        Db db = DaoUtil.get_db_cfg();
        
        // 'TRUE' sorts after 'FALSE', so descending order lists system policies first. Within each
        // group, policies are ordered by name ignoring case.
        DbResult rs = db.query(String.format(
                        "select * from policy order by system_flag " +
                        "desc, lower(name)"));

        while (rs.next())
            plist.add(toPolicy(rs));

        rs.close();
        db.close();
        
        return plist;
    }

    public boolean delete(int policy_id)
    {
        // The check uses its own connection, which is closed before the connection for the changes
        // below is opened.
        if (isSystemPolicy(policy_id))
        {
            messages.error("You can't delete a system policy!");
            return false;
        }

        Db db = DaoUtil.get_db_cfg();

        try
        {
            // Users and groups of the deleted policy are moved to policy 1
            db.execute(
                    "update user set policy_id = ? where policy_id = ?",
                    new Object [] { 1, policy_id });

            db.execute(
                    "update grp set policy_id = ? where policy_id = ?",
                    new Object [] { 1, policy_id });

            // The system_flag condition repeats the isSystemPolicy guard inside the statement, so
            // this delete never removes a row flagged 'TRUE'.
            db.execute("delete from policy where id = ? and " +
                    "system_flag = 'FALSE'",
                    new Object [] { policy_id });

            DbResult rs = db.query_args("select wh_id from wh_policy where policy_id = ?", 
                    new Object [] { policy_id });

            while (rs.next())
            {
                int wh_id = rs.get_int("wh_id");

                // These counts run before this policy's wh_policy rows are deleted below, so a
                // count of 1 means this policy is the entry's only user. Deleting first would make
                // every count 0.
                int count = db.query_int_args("select count(*) from wh_policy where " +
                        "wh_id = ?", new Object [] { wh_id });
                
                // Reset the flags of entries used by this policy only
                if (count == 1)
                {
                    db.execute("update whitelist set bypass_auth = 'FALSE', bypass_filter = 'FALSE', " +
                            "bypass_log = 'FALSE', admin_block = 'FALSE' where id = ?", 
                            new Object [] { wh_id });
                }
            }

            rs.close();
            
            // This runs after the loop so that the counts above still include this policy.
            db.execute("delete from wh_policy where policy_id = ?", 
                    new Object [] { policy_id });

            rs = db.query_args("select whkw_id from whkw_policy where policy_id = ?", 
                    new Object [] { policy_id });

            while (rs.next())
            {
                int wh_id = rs.get_int("whkw_id");

                // This follows the same rule as the whitelist loop. Here wh_id holds a whkw_id.
                int count = db.query_int_args("select count(*) from whkw_policy where " +
                        "whkw_id = ?", new Object [] { wh_id });
                
                if (count == 1)
                {
                    db.execute("update whitelist_kw set bypass_auth = 'FALSE', bypass_filter = 'FALSE', " +
                            "bypass_log = 'FALSE', admin_block = 'FALSE' where id = ?", 
                            new Object [] { wh_id });
                }
            }

            rs.close();
            
            // This runs after the keyword loop for the same reason as the wh_policy delete.
            db.execute("delete from whkw_policy where policy_id = ?", 
                    new Object [] { policy_id });
        }
        catch (Exception e)
        {
            messages.error("DB error!");            
            return false;
        }
        finally
        {
            db.close();
        }
        
        // Listeners are told only after a delete that raised no exception.
        notifier.notify_change("policy");

        return true;
    }

    private boolean validate(PolicyData p)
    {
        if (!ParamTest.is_valid_name_len(p.name))
        {
            messages.error(ParamTest.ERR_NAME_LEN);
            return false;
        }

        if (!ParamTest.is_valid_name_char(p.name))
        {
            messages.error("Only alphabet, number, underscore allowed in name!");
            return false;
        }
        
        if (ParamTest.is_dup_policy(p.name))
        {
            messages.error("Policy already exists!");
            return false;
        }
        
        return true;
    }

    public boolean insert(PolicyData p)
    {
        // Sanitizing runs before validation so the checks see the name that will be stored.
        p.sanitize();

        if (!validate(p))
            return false;

        // Copy the settings of an existing policy under the new name
        if (p.copy_id > 0)
        {
            // Only the name and description come from the request. Every other setting, including
            // both category strings, is taken from the source policy.
            PolicyData tmp_p = select_one(p.copy_id);

            tmp_p.name = p.name;
            tmp_p.description = p.description;

            p = tmp_p;
        }

        Db db = DaoUtil.get_db_cfg();

        String sql = "insert into policy(";

        sql += "name, description, points, enable_filter, block_all";
        sql += ", block_unclass, ad_remove, max_domain_len, block_covert_chan";
        sql += ", block_mailer_worm, block_dns_rebinding, a_record_only";
        sql += ", quota_all, quota, bwdt_limit, log_only";
        sql += ", block_category, quota_category, disable_application_control, disable_proxy";
        sql += ", safe_search, bt_stime, bt_etime";

        sql += ")";
        sql += " values(";

        // There are 23 placeholders, one per column above. The values array must follow the same
        // column order.
        sql += "?, ?, ?, ?, ?";
        sql += ", ?, ?, ?, ?";
        sql += ", ?, ?, ?";
        sql += ", ?, ?, ?, ?";
        sql += ", ?, ?, ?, ?";
        sql += ", ?, ?, ?";
        
        sql += ")";

        boolean ok = db.try_execute(sql,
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

        // On failure nothing is notified and the caller gets false.
        if (!ok)
        {
            messages.error("DB error!");            
            return false;
        }

        notifier.notify_change("policy");
        
        return true;
    }

    // Returns null when the query gives no result
    private PolicyData queryOne(String sql, Object [] params)
    {
        Db db = DaoUtil.get_db_cfg();
        
        DbResult rs = db.query_first(sql, params);

        // The connection is closed on this path too, since the close calls below are not reached.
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

    public PolicyData select_one(int id)
    {
        String sql = "select * from policy where id = ?";
        
        return queryOne(sql, new Object [] { id });
    }

    public boolean update(PolicyData p)
    {
        p.sanitize();
        
        String category_list = "";
        
        // A null array stores an empty string, which clears the categories. Otherwise the ids are
        // joined with commas, so ids 3 and 7 are stored as "3,7".
        if (p.block_category_arr != null)
            category_list = Convert.join(p.block_category_arr, ",");
        
        String quota_category_list = "";
        
        if (p.quota_category_arr != null)
            quota_category_list = Convert.join(p.quota_category_arr, ",");
        
        // Name is not part of the update, so a policy keeps the name it was inserted with.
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
        
        // The values follow the set clause order, where quota comes before quota_all, unlike the
        // order used in insert.
        boolean ok = DaoUtil.get_db_cfg().try_execute(sql,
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
            messages.error("DB error!");            
            return false;
        }
        
        notifier.notify_change(
                "policy");

        return true;
    }
}

package nxd.data;

import java.util.ArrayList;
import java.util.List;

public class PolicyData {

    public int id = 0;
    public String name = "";
    /**
     * When a user has several policies, the one with more points wins; on a tie the first one
     * listed wins.
     */
    public int points = 0;
    public String description = "";
    public boolean enable_filter = false;
    public boolean block_all = false;
    public boolean block_unclass = false;
    public boolean log_only = false;
    /**
     * SessionDao reports quota and bwdt_limit from the policy in force now.
     */
    public int quota = 0;
    public boolean quota_all = false;
    public int max_domain_len = 0;
    public boolean block_covert_chan = false;
    public boolean block_mailer_worm = false;
    public boolean block_dns_rebinding = false;
    public boolean a_record_only = false;
    public int bwdt_limit = 0;
    public boolean ad_remove = false;
    public boolean system_flag = false;
    public boolean disable_application_control = false;
    public boolean disable_proxy = false;
    public boolean safe_search = false;
    public String bt_stime = "";
    public String bt_etime = "";
    public String block_category = "";
    public String quota_category = "";
    public List<CategoryData> block_category_list = new ArrayList<>();
    public List<CategoryData> quota_category_list = new ArrayList<>();
    // category ids chosen for update(); null clears them
    public String[] block_category_arr = null;
    // category ids chosen for update(); null clears them
    public String[] quota_category_arr = null;
    // insert() copies the settings of this policy when above 0
    public int copy_id = 0;

    /**
     * Trims the text fields only; the lists, arrays, numbers and flags are untouched.
     */
    public void sanitize() {
        name = name == null ? "" : name.trim();
        description = description == null ? "" : description.trim();
        bt_stime = bt_stime == null ? "" : bt_stime.trim();
        bt_etime = bt_etime == null ? "" : bt_etime.trim();
        block_category = block_category == null ? "" : block_category.trim();
        quota_category = quota_category == null ? "" : quota_category.trim();
    }
}

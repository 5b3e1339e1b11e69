package nxd.data;

public class UserTestData {

    public String name = "";
    public String group_name = "";
    public String policy_name = "";
    /**
     * Can differ from policy_name while a free-time policy is in force.
     */
    public String applied_policy_name = "";
    public int quota_used = 0;
    public int quota_limit = 0;
    public int bandwidth_used = 0;
    public int bandwidth_limit = 0;
    public boolean is_free_time = false;
}

package nxd.data;

import java.util.ArrayList;
import java.util.List;

public class GroupData {

    public int id = 0;
    public String name = "";
    public String description = "";
    public int policy_id = 0;
    /**
     * Stands in for policy_id between ft_stime and ft_etime; 0 means there is none.
     */
    public int ft_policy_id = 0;
    public int ldap_id = 0;
    public String ft_stime = "";
    public String ft_etime = "";
    public String policy_name = "";
    public String ft_policy_name = "";
    /**
     * Both lists start empty, so callers can add to them without a null check.
     */
    public List<UserData> user_list = new ArrayList<>();
    public List<GroupUserRelationData> group_user_relation_list = new ArrayList<>();

    public void sanitize() {
        name = name == null ? "" : name.trim();
        description = description == null ? "" : description.trim();
        ft_stime = ft_stime == null ? "" : ft_stime.trim();
        ft_etime = ft_etime == null ? "" : ft_etime.trim();
        policy_name = policy_name == null ? "" : policy_name.trim();
        ft_policy_name = ft_policy_name == null ? "" : ft_policy_name.trim();
    }
}

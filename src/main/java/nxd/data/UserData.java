package nxd.data;

import java.util.ArrayList;
import java.util.List;

public class UserData {

    public int id = 0;
    public String name = "";
    public String passwd = "";
    public String description = "";
    public String token = "";
    public String exp_date = "";
    public int policy_id = 0;
    public int ft_policy_id = 0;
    public String policy_name = "";
    public String ft_policy_name = "";
    public int ldap_id = 0;
    public List<GroupData> group_list = new ArrayList<>();
    public List<UserIpData> ip_list = new ArrayList<>();

    public void sanitize() {
        name = name == null ? "" : name.trim();
        passwd = passwd == null ? "" : passwd.trim();
        description = description == null ? "" : description.trim();
        token = token == null ? "" : token.trim();
        exp_date = exp_date == null ? "" : exp_date.trim();
        policy_name = policy_name == null ? "" : policy_name.trim();
        ft_policy_name = ft_policy_name == null ? "" : ft_policy_name.trim();
    }
}

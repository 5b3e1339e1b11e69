import nxd.dao.GroupDao;
import nxd.dao.PolicyDao;
import nxd.dao.UserDao;
import nxd.dao.WhitelistDomainDao;
import nxd.data.GroupData;
import nxd.data.PolicyData;
import nxd.data.UserData;
import nxd.data.WhitelistData;

/**
 * The library's short example: on a fresh data home (-Dapp.home) it adds a policy, a group, a user
 * and a whitelist domain through the DAOs and prints them back.
 */
public class LibraryExample {

    public static void main(String[] args) {
        PolicyDao policyDao = new PolicyDao();
        PolicyData policy = new PolicyData();
        policy.name = "Staff";
        policy.description = "office hours";
        policyDao.insert(policy);
        policy = policyDao.select_list().stream().filter(p -> p.name.equals("Staff")).findFirst().get();

        GroupDao groupDao = new GroupDao();
        GroupData group = new GroupData();
        group.name = "Sales";
        groupDao.insert(group);
        groupDao.add_kw("Sales");
        group = groupDao.select_list().get(0);
        group.policy_id = policy.id;
        groupDao.update(group);

        UserDao userDao = new UserDao();
        UserData user = new UserData();
        user.name = "alice";
        user.passwd = "secret1";
        user.policy_id = policy.id;
        userDao.insert(user);
        userDao.add_kw("alice");
        user = userDao.select_list().get(0);
        groupDao.move_user(group.id, String.valueOf(user.id));

        WhitelistDomainDao whitelistDao = new WhitelistDomainDao();
        WhitelistData domain = new WhitelistData();
        domain.domain = "*.example.org";
        domain.bypass_filter = true;
        whitelistDao.insert(domain);
        domain = whitelistDao.select_one_by_domain("*.example.org");
        domain.applied_policy_arr = new String[] {String.valueOf(policy.id)};
        whitelistDao.update(domain);

        System.out.println("policy:    " + policy.id + " " + policy.name + " (" + policy.description + ")");
        group = groupDao.select_one(group.id);
        System.out.println("group:     " + group.name + ", policy " + group.policy_name + ", users " + group.user_list.size());
        user = userDao.select_one(user.id);
        System.out.println("user:      " + user.name + ", policy " + user.policy_name + ", group " + user.group_list.get(0).name + ", token " + user.token);
        domain = whitelistDao.select_one_by_domain("*.example.org");
        System.out.println("whitelist: " + domain.domain + ", bypass filter " + domain.bypass_filter + ", policies " + domain.applied_policy_map.keySet());
    }
}

package nxd.dao;

import nxd.data.UserTestData;
import database.lib.Convert;

public class UserTestDao extends FirstDao {

    /**
     * Fetches the user's info string through sessionDao and parses its "key : value" fields into a
     * UserTestData; an unknown user gets an empty UserTestData with no name set.
     */
    public UserTestData test(String name) {
        String s = sessionDao.getUserInfo(name);

        // A null reply, or one starting with "/NOTFOUND", means the user was not found.
        if (s==null||(s.startsWith("/NOTFOUND"))) {
            log.error("Couldn't find a user : " + name);
            return new UserTestData();
        }

        // Any field missing from the reply stays an empty string, and is_free_time defaults to
        // "0", so it maps to false.
        String group_name = "";
        String policy_name = "";
        String applied_policy_name = "";
        String quota_limit = "";
        String quota_used = "";
        String bandwidth_limit = "";
        String bandwidth_used = "";
        String is_free_time = "0";

        // Fields are separated by comma plus space, so "grp : a,b, pname : p" gives "grp : a,b"
        // and "pname : p".
        String[] split = s.split(", ");

        for (String res : split) {
            if (res.startsWith("grp : ")) {
                // Group names arrive joined by bare commas, which survive the split; they are
                // re-spaced so "a,b" becomes "a, b".
                group_name = res.replaceFirst("grp : ", "").replaceAll(",", ", ");
            } else if (res.startsWith("pname : "))
                policy_name = res.replaceFirst("pname : ", "");
            else if (res.startsWith("app_pname : "))
                applied_policy_name = res.replaceFirst("app_pname : ", "");
            else if (res.startsWith("quota : "))
                quota_limit = res.replaceFirst("quota : ", "");
            else if (res.startsWith("quota_cnt : "))
                quota_used = res.replaceFirst("quota_cnt : ", "");
            else if (res.startsWith("bwdt_limit : ")) {
                // The bandwidth values go through Convert.toInt twice, here and again when the result
                // is built.
                bandwidth_limit = Convert.toInt(res.replaceFirst("bwdt_limit : ", "")) + "";
            } else if (res.startsWith("bwdt : ")) {
                bandwidth_used = Convert.toInt(res.replaceFirst("bwdt : ", "")) + "";
            } else if (res.startsWith("is_free_time : "))
                is_free_time = res.replaceFirst("is_free_time : ", "");
        }

        UserTestData userTestData = new UserTestData();
        userTestData.name = name;
        userTestData.group_name = group_name;
        userTestData.policy_name = policy_name;
        userTestData.applied_policy_name = applied_policy_name;
        userTestData.quota_used = Convert.toInt(quota_used);
        userTestData.quota_limit = Convert.toInt(quota_limit);
        userTestData.bandwidth_used = Convert.toInt(bandwidth_used);
        userTestData.bandwidth_limit = Convert.toInt(bandwidth_limit);
        // Only the exact value "1" counts as free time.
        userTestData.is_free_time = is_free_time.equals("1");

        return userTestData;
    }



    /**
     * Logs and returns false when the reset reply is null or starts with "/ERR"; any other reply
     * counts as success.
     */
    public boolean quota_reset(String name) {
        String s = sessionDao.resetQuota(name);

        if (s == null || s.startsWith("/ERR")) {
            log.error("Quota reset failed : " + name);
            return false;
        }
        return true;
    }

    /**
     * Uses the same reply check as quota_reset, here for the bandwidth reset.
     */
    public boolean bandwidth_reset(String name) {
        String s = sessionDao.resetBandwidth(name);

        if (s == null || s.startsWith("/ERR")) {
            log.error("Bandwidth reset failed : " + name);
            return false;
        }
        return true;
    }

    /**
     * Builds a new UserLoginDao with a null argument on each call and hands the IP lookup to it.
     */
    public String find_user(String ip){
        return new UserLoginDao(null).find_user(ip);
    }
}

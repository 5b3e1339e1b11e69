package nxd.session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.DbHelper;
import database.lib.DateUtil;
import database.lib.Strings;
import nxd.Group;
import nxd.lib.Database;
import nxd.lib.Query;

/**
 * Login sessions and the engine questions about users.
 *
 * A login session ties a client IP to a user (table login_session) and lasts
 * config.login_session_ttl minutes (0: no limit). The engine's usage counters are in user_usage.
 * Replies use the engine's formats: "/NOTFOUND" for an unknown user or IP, "/ERR ..." for a failed
 * reset, and "grp : ..., pname : ..., ..." for a user's figures.
 */
public class SessionDao {

    public static final String NOTFOUND = "/NOTFOUND";
    /**
     * Sorts by time as plain text, so ctime can be compared with < and >=.
     */
    private static final String TIME = "yyyyMMddHHmmss";

    // Ties ip to the user of that name (any letter case); false for an unknown user.
    public boolean createSession(String ip, String name) {
        if (Strings.isEmpty(ip) || Strings.isEmpty(name)) {
            return false;
        }
        try (Database db = DbHelper.getInstance().getDbConfig()) {
            // The name is stored as spelled in user, whatever letter case the caller used.
            String user = db.queryString("select name from user where lower(name) = ?", new Object[]{name.toLowerCase()});
            if (Strings.isEmpty(user)) {
                return false;
            }
            // Expired sessions are purged only here, when a new session is made.
            int ttl = db.queryInt("select login_session_ttl from config");
            if (ttl > 0) {
                // 60L keeps the product a long; a ttl of 30 minutes is 1800 seconds back.
                db.update("delete from login_session where ctime < ?", DateUtil.offset(TIME, -60L * ttl));
            }
            // The merge on ip replaces any older session of that IP, so each IP has at most one
            // user.
            return db.update("merge into login_session key(ip) values(?, ?, ?)", ip, user, DateUtil.formatNow(TIME));
        }
    }

    // False when ip had no session.
    public boolean deleteSession(String ip) {
        try (Database db = DbHelper.getInstance().getDbConfig()) {
            // Counted first so that a missing session returns false.
            if (db.queryInt("select count(*) from login_session where ip = ?", ip) == 0) {
                return false;
            }
            return db.update("delete from login_session where ip = ?", ip);
        }
    }

    // The user logged in at ip, or NOTFOUND.
    public String findUser(String ip) {
        try (Database db = DbHelper.getInstance().getDbConfig()) {
            int ttl = db.queryInt("select login_session_ttl from config");
            // Rows older than ttl minutes are ignored even before the next purge removes them.
            String since = ttl > 0 ? DateUtil.offset(TIME, -60L * ttl) : "";
            String user = db.queryString("select name from login_session where ip = ? and ctime >= ?", new Object[]{ip, since});
            return Strings.isEmpty(user) ? NOTFOUND : user;
        }
    }

    /**
     * "grp : a,b, pname : P, app_pname : A, quota : n, quota_cnt : n, bwdt_limit : n, bwdt : n,
     * is_free_time : 0|1". Of the policies of the user's groups and the user's own, the one with
     * the most points is pname (a tie goes to the group named first, then to a group over the
     * user). app_pname is chosen the same way from the policies in force now: while a group is in
     * its free time its free-time policy (when set) stands for its policy, and the user's own
     * free-time policy for the user's. quota and bwdt_limit are those of app_pname.
     */
    public String getUserInfo(String name) {
        if (Strings.isEmpty(name)) {
            return NOTFOUND;
        }
        try (Database db = DbHelper.getInstance().getDbConfig()) {
            Query rs = db.query("select id, policy_id, ft_policy_id from user where lower(name) = ?", name.toLowerCase());
            // Null when no user matches.
            if (rs == null) {
                return NOTFOUND;
            }
            int userId = rs.getInt("id");
            int policyId = rs.getInt("policy_id");
            int ftPolicyId = rs.getInt("ft_policy_id");
            rs.close();

            // id -> {name, points, quota, bwdt_limit}
            Map<Integer, Object[]> policies = new HashMap<>();
            // All policies are loaded once, so the lookups below need no further queries.
            rs = db.executeQuery("select id, name, points, quota, bwdt_limit from policy");
            while (rs.next()) {
                policies.put(rs.getInt("id"), new Object[]{rs.getString("name"), rs.getInt("points"),
                        rs.getInt("quota"), rs.getInt("bwdt_limit")});
            }
            rs.close();

            // Current time as HHmm, for example 1430, checked against each group's free-time
            // window.
            String now = DateUtil.formatNow("HHmm");
            List<Group> groups = new ArrayList<>();
            rs = db.executeQuery("select b.id, b.name, b.policy_id, b.ft_policy_id, b.ft_stime, b.ft_etime"
                    + " from user_grp a, grp b where a.grp_id = b.id and a.user_id = ? order by lower(b.name)", userId);
            while (rs.next()) {
                Group g = new Group();
                g.id = rs.getInt("id");
                g.name = rs.getString("name");
                g.policy_id = rs.getInt("policy_id");
                g.ft_policy_id = rs.getInt("ft_policy_id");
                g.ft_stime = rs.getString("ft_stime");
                g.ft_etime = rs.getString("ft_etime");
                // policy() never returns null, so these casts cannot fail on a missing id.
                g.policy_points = (Integer) policy(policies, g.policy_id)[1];
                g.ft_policy_points = (Integer) policy(policies, g.ft_policy_id)[1];
                g.updateFreeTimeFlag(now);
                groups.add(g);
            }
            rs.close();

            List<String> names = new ArrayList<>();
            List<Integer> normal = new ArrayList<>();
            List<Integer> inForce = new ArrayList<>();
            boolean freeTime = false;
            for (Group g : groups) {
                names.add(g.name);
                normal.add(g.policy_id);
                // A group in free time but without a free-time policy keeps its normal policy.
                boolean free = g.free_time_flag && g.ft_policy_id > 0;
                inForce.add(free ? g.ft_policy_id : g.policy_id);
                // One group in free time is enough to put the user in free time too.
                freeTime |= g.free_time_flag;
            }
            // The user's own policy goes last, so a group wins a tie with it.
            normal.add(policyId);
            inForce.add(freeTime && ftPolicyId > 0 ? ftPolicyId : policyId);

            Object[] p = best(policies, normal);
            // Example: groups A with 10 points and B with 30, and the user's own policy with 30,
            // give B's policy.
            Object[] ap = best(policies, inForce);
            // Usage is zero when the engine has no row for the user.
            int[] usage = {0, 0};
            rs = db.query("select quota_cnt, bwdt from user_usage where user_id = ?", userId);
            if (rs != null) {
                usage = new int[]{rs.getInt("quota_cnt"), rs.getInt("bwdt")};
                rs.close();
            }
            return String.format("grp : %s, pname : %s, app_pname : %s, quota : %s, quota_cnt : %s,"
                    + " bwdt_limit : %s, bwdt : %s, is_free_time : %s", Strings.join(names, ","), p[0], ap[0],
                    ap[2], usage[0], ap[3], usage[1], freeTime ? 1 : 0);
        }
    }

    public String resetQuota(String name) {
        return reset(name, "quota_cnt");
    }

    public String resetBandwidth(String name) {
        return reset(name, "bwdt");
    }

    private String reset(String name, String column) {
        try (Database db = DbHelper.getInstance().getDbConfig()) {
            // Matched in any letter case, ignoring leading and trailing spaces.
            int userId = db.queryInt("select id from user where lower(name) = ?", Strings.trim(name).toLowerCase());
            // 0 is taken to mean no such user.
            if (userId == 0) {
                return "/ERR no such user";
            }
            // column is always one of the two fixed names above, never caller input.
            if (!db.update("update user_usage set " + column + " = 0 where user_id = ?", userId)) {
                return "/ERR DB error";
            }
            return "/OK";
        }
    }

    // Unknown ids stand for the system policy 1, as in PolicyDic.
    private static Object[] policy(Map<Integer, Object[]> policies, int id) {
        Object[] p = policies.get(id);
        if (p == null) {
            p = policies.get(1);
        }
        // A blank zero-point entry when even policy 1 is missing, so callers need no null check.
        return p != null ? p : new Object[]{"", 0, 0, 0};
    }

    // The first policy with the most points.
    private static Object[] best(Map<Integer, Object[]> policies, List<Integer> ids) {
        // getUserInfo always passes at least the user's own id, so the result is not null there.
        Object[] best = null;
        for (int id : ids) {
            Object[] p = policy(policies, id);
            // Strict >, so the first of several policies with equal points stays.
            if (best == null || (Integer) p[1] > (Integer) best[1]) {
                best = p;
            }
        }
        return best;
    }
}

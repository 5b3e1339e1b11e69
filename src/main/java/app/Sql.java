package app;

/**
 * Base query of the signal search: the traffic log joined with its user, client-ip and domain
 * tables. Ends in a where clause, so callers append " and ..." conditions on ctime, user,
 * clt_ip and domain.
 */
public class Sql {

    public static String where() {
        return "select a.id id, a.ctime ctime, b.user user, c.clt_ip clt_ip, d.domain domain"
                + " from log a, log_user b, log_clt_ip c, log_domain d"
                + " where a.user_id = b.id and a.clt_ip_id = c.id and a.domain_id = d.id";
    }
}

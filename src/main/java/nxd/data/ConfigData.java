package nxd.data;

public class ConfigData {

    /**
     * Stays 5 until the stored config is read into it.
     */
    public int category_type = 5;
    public String block_redi_ip = "";
    public String rf_block_redi_ip = "";
    public String ipv6_block_redi_ip = "";
    public boolean enable_login = false;
    public String login_domain = "";
    public String logout_domain = "";
    /**
     * Minutes a login session lasts; 0 means no limit, as SessionDao reads it.
     */
    public int login_session_ttl = 0;
    public String syslog_host = "";
    public boolean export_blocked_only = false;
    public boolean remote_logging = false;
    public String netflow_ip = "";
    /**
     * 0 until it is set; no port range is checked here.
     */
    public int netflow_port = 0;
    public boolean use_netflow = false;
    public String admin_domain = "";
    public boolean bypass_ms_update = false;
    public int log_retention_days = 0;
    public boolean ssl_only = false;
    public int auto_backup_days = 0;
    public int agent_policy_update_period = 0;

    /**
     * Nulls become empty and the addresses and host names are trimmed; numbers and flags stay as
     * given.
     */
    public void sanitize() {
        block_redi_ip = block_redi_ip == null ? "" : block_redi_ip.trim();
        rf_block_redi_ip = rf_block_redi_ip == null ? "" : rf_block_redi_ip.trim();
        ipv6_block_redi_ip = ipv6_block_redi_ip == null ? "" : ipv6_block_redi_ip.trim();
        login_domain = login_domain == null ? "" : login_domain.trim();
        logout_domain = logout_domain == null ? "" : logout_domain.trim();
        syslog_host = syslog_host == null ? "" : syslog_host.trim();
        netflow_ip = netflow_ip == null ? "" : netflow_ip.trim();
        admin_domain = admin_domain == null ? "" : admin_domain.trim();
    }
}

package nxd.data;

public class AllowedIpData {

    public String dns_allowed = "";
    public String dns_blocked = "";
    public String login_allowed = "";
    public String gui_allowed = "";

    /**
     * Only trims the lists; their entries are not checked here.
     */
    public void sanitize() {
        dns_allowed = dns_allowed == null ? "" : dns_allowed.trim();
        dns_blocked = dns_blocked == null ? "" : dns_blocked.trim();
        login_allowed = login_allowed == null ? "" : login_allowed.trim();
        gui_allowed = gui_allowed == null ? "" : gui_allowed.trim();
    }
}

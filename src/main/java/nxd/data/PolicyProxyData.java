package nxd.data;

public class PolicyProxyData {

    public boolean enable_proxy = false;
    public boolean block_https = false;
    public boolean safe_search = false;
    public boolean block_ip_host = false;
    public boolean block_other_browser = false;
    public String blocked_keyword = "";
    public String ie_proxy_bypass = "";
    public int cache_ttl = 0;

    /**
     * Trims the two text lists; the flags and cache_ttl are kept as given.
     */
    public void sanitize() {
        blocked_keyword = blocked_keyword == null ? "" : blocked_keyword.trim();
        ie_proxy_bypass = ie_proxy_bypass == null ? "" : ie_proxy_bypass.trim();
    }
}

package nxd.data;

public class DnsSetupData {

    /**
     * Up to three upstream servers; unused ones stay empty.
     */
    public String upstream_dns1 = "";
    public String upstream_dns2 = "";
    public String upstream_dns3 = "";
    public int upstream_timeout = 0;
    public boolean upstream_load_balance = false;
    public int clt_cache_ttl = 0;
    public int resp_cache_size = 0;
    public String local_dns = "";
    public String local_domain = "";
    public int local_timeout = 0;
    public boolean local_load_balance = false;
    public boolean use_local_dns = false;
    public String dynamic_dns_domain = "";
    public int dynamic_dns_ttl = 0;
    public boolean enable_dynamic_dns = false;

    /**
     * Trims the server addresses and domains. The timeouts, TTLs and cache size are kept exactly
     * as given.
     */
    public void sanitize() {
        upstream_dns1 = upstream_dns1 == null ? "" : upstream_dns1.trim();
        upstream_dns2 = upstream_dns2 == null ? "" : upstream_dns2.trim();
        upstream_dns3 = upstream_dns3 == null ? "" : upstream_dns3.trim();
        local_dns = local_dns == null ? "" : local_dns.trim();
        local_domain = local_domain == null ? "" : local_domain.trim();
        dynamic_dns_domain = dynamic_dns_domain == null ? "" : dynamic_dns_domain.trim();
    }
}

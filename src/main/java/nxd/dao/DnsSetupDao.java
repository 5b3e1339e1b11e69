package nxd.dao;

import app.DnsConfig;
import nxd.data.DnsSetupData;
import nxd.lib.Query;
import nxd.lib.Database;
import database.lib.Strings;
import nxd.lib.NetworkUtils;
import database.lib.Convert;

public class DnsSetupDao extends FirstDao {

    /**
     * Validates upstream DNS server IP addresses. The first DNS must always be
     * valid.
     *
     * @param dto the DnsSetupData containing data to validate
     * @return true if validation passes, false otherwise
     */
    private boolean validateUpstreamDns(DnsSetupData dto) {
        // First DNS is mandatory
        if (!NetworkUtils.isIpv4(dto.upstream_dns1)) {
            log.error("Invalid IP address for Upstream DNS server #1!");
            return false;
        }

        // Servers 2 and 3 are optional: an empty value passes, and only a non-empty value must be
        // a valid IP.
        if (!Strings.isEmpty(dto.upstream_dns2) && !NetworkUtils.isIpv4(dto.upstream_dns2)) {
            log.error("Invalid IP address for Upstream DNS server #2!");
            return false;
        }

        if (!Strings.isEmpty(dto.upstream_dns3) && !NetworkUtils.isIpv4(dto.upstream_dns3)) {
            log.error("Invalid IP address for Upstream DNS server #3!");
            return false;
        }

        return true;
    }

    /**
     * Retrieves DNS configuration from database.
     *
     * @return DnsSetupData containing DNS configuration
     */
    public DnsSetupData select_one() {
        DnsSetupData dto = new DnsSetupData();

        Database db = DaoUtil.get_db_cfg();
        // The query has no WHERE clause and the values are read straight off the record, so
        // dns_setup is treated as a single-row table.
        Query rs = db.query("select * from dns_setup");

        // Upstream DNS settings
        dto.upstream_dns1 = rs.getString("upstream_dns1");
        dto.upstream_dns2 = rs.getString("upstream_dns2");
        dto.upstream_dns3 = rs.getString("upstream_dns3");
        dto.upstream_timeout = rs.getInt("upstream_timeout");
        dto.upstream_load_balance = rs.getBoolean("upstream_load_balance");

        // Cache settings
        dto.clt_cache_ttl = rs.getInt("clt_cache_ttl");
        dto.resp_cache_size = rs.getInt("resp_cache_size");

        // Local DNS settings
        dto.local_dns = rs.getString("local_dns");
        dto.local_domain = rs.getString("local_domain");
        dto.local_timeout = rs.getInt("local_timeout");
        dto.local_load_balance = rs.getBoolean("local_load_balance");
        dto.use_local_dns = rs.getBoolean("use_local_dns");

        // Dynamic DNS settings
        dto.dynamic_dns_domain = rs.getString("dynamic_dns_domain");
        dto.dynamic_dns_ttl = rs.getInt("dynamic_dns_ttl");
        dto.enable_dynamic_dns = rs.getBoolean("enable_dynamic_dns");

        // Record and session are closed only on this path; an exception from a getter above skips
        // both closes.
        rs.close();
        db.close();

        return dto;
    }

    /**
     * Updates DNS configuration in database after validating input data.
     *
     * @param dto DnsSetupData containing updated configuration
     * @return true if update was successful, false otherwise
     */
    public boolean update(DnsSetupData dto) {
        // Prepare dto by sanitizing fields
        dto.sanitize();

        // Validate upstream DNS servers
        if (!validateUpstreamDns(dto)) {
            // A failed check returns before the session is opened, so no close is needed here.
            return false;
        }

        // Validation runs before a session is opened, so rejected input never touches the database
        // and leaves no session to close.
        Database db = DaoUtil.get_db_cfg();

        // Build SQL query with consistent parameter ordering
        String query = "update dns_setup set" +
                " upstream_dns1 = ?, upstream_dns2 = ?, upstream_dns3 = ?, upstream_timeout = ?, upstream_load_balance = ?, clt_cache_ttl = ?" +
                ", resp_cache_size = ?, dynamic_dns_domain = ?, dynamic_dns_ttl = ?, enable_dynamic_dns = ?" +
                ", local_dns = ?, local_domain = ?, local_timeout = ?, local_load_balance = ?, use_local_dns = ?";

        // Execute update with consistent parameter order
        boolean success = db.update(query, new Object[]{
                dto.upstream_dns1, dto.upstream_dns2, dto.upstream_dns3,
                dto.upstream_timeout, Convert.bool_to_str(dto.upstream_load_balance),
                dto.clt_cache_ttl, dto.resp_cache_size,
                dto.dynamic_dns_domain, dto.dynamic_dns_ttl, Convert.bool_to_str(dto.enable_dynamic_dns),
                dto.local_dns, dto.local_domain, dto.local_timeout,
                Convert.bool_to_str(dto.local_load_balance), Convert.bool_to_str(dto.use_local_dns)
        });
        db.close();

        if (!success) {
            log.error("DB error!");
            return false;
        }

        // Track the table change
        cache.clear("dns_setup");
        DnsConfig.getInstance().load();
        // The change is marked only after a successful write, so a failed update leaves the table
        // unmarked.
        return true;
    }
}

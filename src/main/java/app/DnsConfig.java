package app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nxd.AppConfig;
import nxd.lib.Database;
import nxd.lib.Query;

/**
 * The DNS settings the resolver is built from: the upstream servers of the DNS setup (dns_setup)
 * with their timeout and load balancing, the default server (the dns.server setting) and the port
 * of a local resolver on 127.0.0.1 (0 when none runs; set by the server that starts one).
 */
public class DnsConfig {

    private static DnsConfig instance = null;

    public volatile int localResolverPort = 0;
    public volatile List<String> upstreamDnsList = new ArrayList<>();
    public volatile int timeout = 3;
    public volatile boolean loadBalance = false;

    private DnsConfig() {
        load();
    }

    public static synchronized DnsConfig getInstance() {
        if (instance == null) {
            instance = new DnsConfig();
        }
        return instance;
    }

    // (Re)reads the upstream servers, their timeout and load balancing from dns_setup.
    public synchronized void load() {
        List<String> servers = new ArrayList<>();
        try (Database db = DbHelper.getInstance().getDbConfig(); Query q = db.query("select * from dns_setup")) {
            if (q == null) return;
            for (String column : new String[] {"upstream_dns1", "upstream_dns2", "upstream_dns3"}) {
                String ip = q.getString(column).trim();
                if (!ip.isEmpty()) servers.add(ip);
            }
            timeout = q.getInt("upstream_timeout");
            loadBalance = q.getBoolean("upstream_load_balance");
        }
        upstreamDnsList = servers;
    }

    public List<String> getDefaultServers() {
        return Collections.singletonList(AppConfig.DNS_SERVER_ADDRESS);
    }
}

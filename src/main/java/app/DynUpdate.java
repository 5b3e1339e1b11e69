/*
 * Keeps a process-wide list of DNS resolvers, one per domain, built from database rows and matched
 * against query names by suffix. loadResolvers rebuilds the list from rows of type 1, skipping
 * blank or repeated domains and rows whose resolver cannot be built. getResolver returns the first
 * entry whose domain or derived reverse zone ends the name. Loading and lookups are synchronized
 * on the instance, and lookups before any load find nothing.
 */
package app;

import java.util.ArrayList;
import java.util.List;

import nxd.lib.NetworkUtils;
import nxd.lib.Query;
import nxd.lib.Database;
import database.lib.Strings;

import org.apache.log4j.Logger;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Resolver;

public class DynUpdate {

    private static DynUpdate instance = null;

    private Logger log = null;
    /**
     * Entries stay in row order, and getResolver returns the first match, so order decides which
     * resolver wins when suffixes overlap.
     */
    private List<DynData> resolvers = null;

    private DynUpdate() {
        log = Logger.getLogger(getClass());
        resolvers = new ArrayList<>();
    }

    public static DynUpdate getInstance() {
        if (null == instance) {
            instance = new DynUpdate();
        }
        return instance;
    }

    /**
     * Only sees entries added earlier in the current load, so the first row for a domain is the
     * one kept.
     */
    private boolean isLoaded(String domain) {
        for (DynData dyn : resolvers) {
            if (dyn.domain.equals(domain)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void loadResolvers() {
        log.info("DynUpdate.load_resolver.");
        String sql = "select domain, host, dns_ip, dns_timeout, dns_load_balance from ldap where ldap_type = 1";
        try (Database session = DbHelper.getInstance().getDbConfig()) {
            try (Query rows = session.executeQuery(sql)) {
                // Cleared only after the query succeeds, so a failed connection or query leaves
                // the previous list in place.
                resolvers.clear();
                while (rows.next()) {
                    final String domain = rows.getString("domain");
                    final String host = rows.getString("host");
                    final String dnsIp = rows.getString("dns_ip");
                    final int dnsTimeout = rows.getInt("dns_timeout");
                    final boolean loadBalance = rows.getBoolean("dns_load_balance");

                    if (Strings.isEmpty(domain)) {
                        log.info("DynUpdate.load_resolver, Blank domain for " + host + ". We don't need to load it.");
                        continue;
                    }
                    if (isLoaded(domain)) {
                        log.info("DynUpdate.load_resolver, Domain already loaded, " + domain);
                        continue;
                    }

                    try {
                        DynData dyn = new DynData();
                        dyn.domain = domain;
                        dyn.host = host;
                        dyn.dnsIp = dnsIp;
                        dyn.dnsTimeout = dnsTimeout;
                        dyn.loadBalance = loadBalance;

                        String[] servers = dyn.dnsIp.split(",");

                        ExtendedResolver resolver = new ExtendedResolver(servers);
                        resolver.setTimeout(dyn.dnsTimeout);
                        resolver.setLoadBalance(dyn.loadBalance);

                        dyn.resolver = resolver;

                        // Reverse zone built from the first two octets of the host address
                        if (NetworkUtils.isIpv4(dyn.host)) {
                            String[] parts = dyn.host.split("\\.");
                            dyn.arpa = String.format(".%s.%s.in-addr.arpa", parts[1], parts[0]);
                        }

                        log.debug("DynUpdate.load_resolver - " + dyn.toString());
                        resolvers.add(dyn);
                    } catch (Exception e) {
                        log.error("DynUpdate.load_resolver - " + e.toString());
                    }
                }
            }
        }
    }

    public synchronized Resolver getResolver(String name) {
        for (DynData dyn : resolvers) {
            // The empty-arpa guard is needed because every string ends with an empty string, so
            // without it this entry would match any name.
            if (name.endsWith(dyn.domain) || (!dyn.arpa.isEmpty() && name.endsWith(dyn.arpa))) {
                return dyn.resolver;
            }
        }
        return null;
    }

    public synchronized boolean hasResolver(String name) {
        // Null from the lookup means no loaded domain or reverse zone ends the name.
        return null != getResolver(name);
    }

    /**
     * Strings default to empty rather than null, so the arpa check in getResolver works for hosts
     * that are not IPv4.
     */
    private class DynData {
        public String domain = "";
        public String arpa = "";
        public String host = "";
        public String dnsIp = "";
        public int dnsTimeout = 0;
        public boolean loadBalance = false;
        public Resolver resolver = null;

        @Override
        public String toString() {
            return "DynData{" +
                    "domain=" + domain +
                    ", arpa=" + arpa +
                    ", host=" + host +
                    ", dns_ip=" + dnsIp +
                    ", dns_timeout=" + dnsTimeout +
                    ", dns_load_balance=" + loadBalance +
                    '}';
        }
    }
}

package nxd.dns;

import static org.junit.jupiter.api.Assertions.*;

import app.DbHelper;
import app.DnsConfig;
import nxd.LocalNamed;
import nxd.dao.DnsSetupDao;
import nxd.data.DnsSetupData;
import nxd.lib.Database;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Type;

class ResolverManTest {

    static String resolve(Resolver r, String name) throws Exception {
        Lookup lookup = new Lookup(name, Type.A);
        lookup.setResolver(r);
        return lookup.run()[0].rdataToString();
    }

    static void clearUpstream() {
        try (Database db = DbHelper.getInstance().getDbConfig()) {
            // load() re-reads the settings, so later resolvers see the empty upstream list.
            db.update("update dns_setup set upstream_dns1 = '', upstream_dns2 = '', upstream_dns3 = ''");
        }
        DnsConfig.getInstance().load();
    }

    @Test
    void upstreamFromDnsSetupElseDefaultServerLocalPortFirst() throws Exception {
        LocalNamed.start();
        DnsConfig config = DnsConfig.getInstance();
        ResolverMan man = ResolverMan.getInstance();
        DnsSetupDao dao = new DnsSetupDao();
        // saved is a separate select, so edits to d leave the values to restore intact.
        DnsSetupData saved = dao.select_one(), d = dao.select_one();
        d.upstream_dns1 = "127.0.0.1";
        d.upstream_dns2 = "127.0.0.3";
        d.upstream_dns3 = "";
        d.upstream_timeout = 4;
        assertTrue(dao.update(d));
        ExtendedResolver r = (ExtendedResolver) man.createResolver();
        // The empty third upstream is skipped, leaving two resolvers.
        assertEquals(2, r.getResolvers().length);
        assertEquals(4, r.getTimeout().getSeconds());
        assertEquals("127.0.0.10", resolve(r, "www.example.test"));

        clearUpstream();
        r = (ExtendedResolver) man.createResolver();
        // With no upstream at all, a single default resolver is used.
        assertEquals(1, r.getResolvers().length);
        assertEquals("127.0.0.11", resolve(r, "mail.example.test"));

        // A nonzero local port puts the local resolver first; it is reset in finally because the
        // config is a shared singleton.
        config.localResolverPort = 5399;
        try {
            r = (ExtendedResolver) man.createResolver();
            assertEquals(5399, ((org.xbill.DNS.SimpleResolver) r.getResolvers()[0]).getAddress().getPort());
        } finally {
            config.localResolverPort = 0;
            // Restore only when upstreams were set before the test.
            if (!saved.upstream_dns1.isEmpty()) dao.update(saved);
        }
    }
}

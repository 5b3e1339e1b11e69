package app;

import static org.junit.jupiter.api.Assertions.*;

import nxd.LocalNamed;
import nxd.lib.Database;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Type;

class DynUpdateTest {

    @Test
    void loadsTypeOneDomainsFirstRowWinsAndMatchesBySuffixOrReverseZone() throws Exception {
        // The resolver loaded below sends real queries, so a DNS server must answer on 127.0.0.1.
        LocalNamed.start();
        try (Database db = DbHelper.getInstance().getDbConfig()) {
            String sql = "insert into ldap (host, domain, ldap_type, dns_ip, dns_timeout, dns_load_balance) values (?, ?, ?, ?, 2, 'FALSE')";
            db.update(sql, "10.81.0.5", "dyn.test", 1, "127.0.0.1");
            // Same domain as the row above with another server; the first row must win.
            db.update(sql, "10.82.0.5", "dyn.test", 1, "127.0.0.2");
            db.update(sql, "10.83.0.5", " ", 1, "127.0.0.1");
            db.update(sql, "10.84.0.5", "other.test", 2, "127.0.0.1");
        }
        DynUpdate dyn = DynUpdate.getInstance();
        dyn.loadResolvers();
        assertTrue(dyn.hasResolver("pc1.dyn.test"));
        assertTrue(dyn.hasResolver("5.0.81.10.in-addr.arpa"));
        // The second dyn.test row lost, so its host's reverse zone gets no resolver.
        assertFalse(dyn.hasResolver("5.0.82.10.in-addr.arpa"));
        // A blank domain registers neither a domain nor its host's reverse zone.
        assertFalse(dyn.hasResolver("5.0.83.10.in-addr.arpa"));
        assertFalse(dyn.hasResolver("pc1.other.test"));
        Lookup lookup = new Lookup("www.example.test", Type.A);
        lookup.setResolver(dyn.getResolver("pc1.dyn.test"));
        // The answer proves the resolver uses the first row's server.
        assertEquals("127.0.0.10", lookup.run()[0].rdataToString());
    }
}

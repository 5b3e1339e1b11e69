package nxd;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.PatternLayout;
import org.junit.jupiter.api.Test;

import nxd.dns.DnsStats;

class CoreTest {

    @Test
    void blockReasonDescribesKnownAndUnknownCodes() {
        assertEquals("Blocked by category", BlockReason.describe(BlockReason.BLOCKED_BY_CATEGORY));
        assertEquals("", BlockReason.describe(BlockReason.NONE));
        // Codes without a description map to Unknown, while NONE maps to the empty string.
        assertEquals("Unknown", BlockReason.describe(18));
    }

    @Test
    void aesRoundTripAndBadCipherText() throws Exception {
        AesCrypto aes = new AesCrypto(AppConfig.SECRET_KEY_ENCODED);
        String secret = aes.encrypt("pass word");
        // Fails if encrypt returns its input unchanged.
        assertNotEquals("pass word", secret);
        assertEquals("pass word", aes.decrypt(secret));
        // Input that is not a cipher text of this key yields null instead of an exception.
        assertNull(aes.decrypt("bm90IGEgY2lwaGVy"));
    }

    @Test
    void groupFreeTimeInsideOneDayAndAcrossMidnight() {
        Group g = new Group();
        g.ft_stime = "0900";
        g.ft_etime = "1700";
        g.updateFreeTimeFlag("1000");
        assertTrue(g.free_time_flag);
        // The end time is exclusive: at 1700 the free window is already over.
        g.updateFreeTimeFlag("1700");
        assertFalse(g.free_time_flag);
        // Start after end spans midnight, so both 2300 and 0559 are free.
        g.ft_stime = "2200";
        g.ft_etime = "0600";
        g.updateFreeTimeFlag("2300");
        assertTrue(g.free_time_flag);
        g.updateFreeTimeFlag("0559");
        assertTrue(g.free_time_flag);
        g.updateFreeTimeFlag("1200");
        assertFalse(g.free_time_flag);
        // An empty end time turns the free window off.
        g.ft_etime = "";
        g.updateFreeTimeFlag("2300");
        assertFalse(g.free_time_flag);
    }

    @Test
    void dnsStatsFlushLogsCountsThenResets() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The layout prints only the message, so each flush becomes exactly one line.
        Logger.getLogger(DnsStats.class).addAppender(new WriterAppender(new PatternLayout("%m%n"), out));
        DnsStats stats = DnsStats.getInstance();
        stats.incrementUdpCount();
        stats.incrementQueryCount();
        stats.incrementQueryCount();
        stats.flush();
        // The second flush must log zeros, which proves the first one reset every counter.
        stats.flush();
        String[] lines = out.toString().split("\n");
        assertTrue(lines[0].contains("udp_cnt = 1, acl_drop_cnt = 0, query_cnt = 2,"), lines[0]);
        assertTrue(lines[1].contains("udp_cnt = 0, acl_drop_cnt = 0, query_cnt = 0,"), lines[1]);
    }

    @Test
    void urlHostMainKeepsSchemeAndHost() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // main writes to stdout, so output is captured here, and finally restores stdout even if
        // main throws.
        System.setOut(new PrintStream(out));
        try {
            UrlHost.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String text = out.toString();
        assertTrue(text.contains("\nwww.google.com\n"));
        // The last two entries each print 7 before the text: once with the host kept, once with
        // only the scheme.
        assertTrue(text.endsWith("7\nhttp://www.google.com\n7\nhttp://\n"), text);
    }
}

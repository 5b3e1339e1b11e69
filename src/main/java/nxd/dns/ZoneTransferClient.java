package nxd.dns;

import java.io.IOException;
import java.time.Duration;

import org.xbill.DNS.Name;
import org.xbill.DNS.ZoneTransferException;
import org.xbill.DNS.ZoneTransferIn;

/**
 * Zone transfer (AXFR) from a DNS server, over TCP port 53.
 */
public class ZoneTransferClient {

    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    /**
     * Transfers the whole zone of domain from the server at ip; throws IOException when the server
     * cannot be reached and ZoneTransferException when it refuses or breaks off the transfer.
     */
    public static void testTransfer(String domain, String ip) throws IOException, ZoneTransferException {
        // Name.root makes a name without a trailing dot absolute. Null means the transfer uses no
        // TSIG key.
        ZoneTransferIn xfr = ZoneTransferIn.newAXFR(Name.fromString(domain, Name.root), ip, null);
        xfr.setTimeout(TIMEOUT);
        // The records are discarded; only success or an exception matters.
        xfr.run();
    }
}

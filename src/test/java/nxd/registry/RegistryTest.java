package nxd.registry;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.BitSet;

import app.Config;
import org.junit.jupiter.api.Test;

class RegistryTest {

    @Test
    void categoryNamesToAndFromBits() {
        NameIndex index = new NameIndex();
        index.put(1, "ads");
        index.put(3, "porn");
        index.put(5, "games");
        BitSet bits = new BitSet();
        bits.set(5);
        bits.set(1);
        bits.set(9);
        // Bit 9 has no name and is dropped; names follow bit order, not insertion order.
        assertEquals("ads,games", index.toNames(bits));
        assertEquals("", index.toNames(null));
        // A set holding only unknown bits gives an empty string.
        assertEquals("", index.toNames(BitSet.valueOf(new long[] {1L << 9})));
        // 0b1010 sets bits 1 and 3; names are trimmed and unknown ones ignored.
        assertEquals(BitSet.valueOf(new long[] {0b1010}), index.toBits(" porn , ads,unknown"));
        assertTrue(index.toBits("").isEmpty());
    }

    @Test
    void wellKnownDomainsCoverSubdomains() throws Exception {
        Path file = Path.of(Config.WKNOWN_FILE);
        Files.createDirectories(file.getParent());
        // The list is read from Config.WKNOWN_FILE, so it must be copied there before getInstance.
        Files.copy(Path.of("conf/wknown.txt"), file, StandardCopyOption.REPLACE_EXISTING);
        WknownDomains wk = WknownDomains.getInstance();
        assertTrue(wk.isWknown("google.com"));
        assertTrue(wk.isWknown("mail.google.com"));
        assertFalse(wk.isWknown("notgoogle.com"));
        assertFalse(wk.isWknown("com"));
        // A name this deep is not matched even though it ends in google.com.
        assertFalse(wk.isWknown("1.2.3.4.5.6.7.8.9.10.google.com"));
        assertFalse(wk.isWknown("a.corp.test"));
        // A wildcard entry covers subdomains at any depth below it.
        wk.addDomain("*.corp.test");
        assertTrue(wk.isWknown("a.b.corp.test"));
    }
}

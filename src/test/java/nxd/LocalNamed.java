package nxd;

import java.io.File;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * Starts the stand-in DNS server of stubs/dns (BIND's named on 127.0.0.1:53) once for the test
 * run, unless one already answers there.
 */
public class LocalNamed {

    private static Process process;

    public static synchronized void start() throws Exception {
        // A server that already answers on port 53 is reused and is never started or stopped here.
        if (process != null || answers()) return;
        process = new ProcessBuilder("named", "-g", "-c", "named.conf").directory(new File("stubs/dns"))
                .redirectErrorStream(true).redirectOutput(new File("target/named.log")).start();
        // The hook stops only the process started here, when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls up to 50 times, 100 ms apart, and returns even if no answer ever comes.
        for (int i = 0; i < 50 && !answers(); i++) Thread.sleep(100);
    }

    private static boolean answers() {
        try {
            Lookup lookup = new Lookup("www.example.test", Type.A);
            SimpleResolver resolver = new SimpleResolver("127.0.0.1");
            resolver.setTimeout(java.time.Duration.ofMillis(500));
            lookup.setResolver(resolver);
            // run() returns null when the lookup fails, so any answer counts as up.
            return lookup.run() != null;
        } catch (Exception e) {
            return false;
        }
    }
}

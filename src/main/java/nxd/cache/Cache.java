package nxd.cache;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Change notices: each change to a table bumps the configuration version that the background
 * jobs poll.
 */
public class Cache {

    private static final Cache instance = new Cache();
    private final Logger log = Logger.getLogger(Cache.class);
    private final AtomicInteger version = new AtomicInteger();

    public static Cache getInstance() {
        return instance;
    }

    public void clear(String table) {
        log.debug("Changed: " + table);
        version.incrementAndGet();
    }

    public int getVersion() {
        return version.get();
    }
}

package app;

import nxd.cache.Cache;
import nxd.data.ConfigData;
import nxd.lib.Database;
import nxd.lib.Query;

/**
 * Configuration read by the background jobs.
 */
public class Config {

    public static final String WKNOWN_FILE = AppPaths.home + "/conf/wknown.txt";

    // The configuration version, bumped by every change notice.
    public static int getVersion() {
        return Cache.getInstance().getVersion();
    }

    public static ConfigData get_config() {
        ConfigData data = new ConfigData();
        try (Database db = DbHelper.getInstance().getDbConfig(); Query query = db.query("select * from config")) {
            if (query != null) data.category_type = query.getInt("category_type");
        }
        return data;
    }
}

package nxd.dao;

import nxd.lib.Database;

/**
 * This node's place in a cluster, kept in the local database.
 */
public class ClusterDao extends FirstDao {

    // A slave node keeps its own admin account in the local database.
    public boolean is_slave() {
        // Opens the local database for each call; true when slave_flag is set.
        try (Database db = DaoUtil.get_db_local()) {
            return db.queryFlag("select slave_flag from config");
        }
    }
}

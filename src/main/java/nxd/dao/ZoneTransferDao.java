/*
 * Keeps zone-transfer entries, each a domain and an IPv4 address, in the zone_transfer table, and
 * can run a live zone transfer for one stored entry. Reads take a connection from
 * DaoUtil.get_db_cfg and close it when done. Insert sanitizes and then validates before writing.
 * Insert and delete clear the "zone_transfer" cache only after their update succeeds.
 */
package nxd.dao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nxd.dns.ZoneTransferClient;
import nxd.data.ZoneTransferData;
import database.lib.Strings;
import nxd.lib.NetworkUtils;
import nxd.lib.Query;
import nxd.lib.Database;

import org.xbill.DNS.ZoneTransferException;

public class ZoneTransferDao extends FirstDao {

    /**
     * An entry needs a non-blank domain and a value NetworkUtils.isIpv4 accepts; each failure logs its
     * reason and returns false.
     */
    private boolean validate(ZoneTransferData data) {
        if (Strings.isEmpty(data.domain)) {
            log.error("Domain missing!");
            return false;
        }
        if (!NetworkUtils.isIpv4(data.ip)) {
            log.error("Not a valid IP!");
            return false;
        }
        return true;
    }

    public int select_count() {
        Database db = DaoUtil.get_db_cfg();
        int count = db.queryInt(String.format("select count(*) from zone_transfer"));
        db.close();
        return count;
    }

    public List<ZoneTransferData> select_list() {
        Database db = DaoUtil.get_db_cfg();
        List<ZoneTransferData> list = new ArrayList<ZoneTransferData>();
        // Rows come back sorted by domain. Each one fills only id, domain and ip.
        Query rs = db.executeQuery(String.format("select * from zone_transfer order by domain"));
        while (rs.next()) {
            ZoneTransferData rr = new ZoneTransferData();
            rr.id = rs.getInt("id");
            rr.domain = rs.getString("domain");
            rr.ip = rs.getString("ip");
            list.add(rr);
        }
        rs.close();
        db.close();
        return list;
    }

    public boolean delete(int id) {
        // A failed update logs an error and returns false, and the cache keeps its current
        // contents.
        if (!DaoUtil.get_db_cfg().update("delete from zone_transfer where id = ?", new Object[]{id})) {
            log.error("DB error!");
            return false;
        }
        cache.clear("zone_transfer");
        return true;
    }

    public boolean insert(ZoneTransferData data) {
        // Sanitizing comes first, so validate checks the same values that the insert then stores.
        data.sanitize();
        if (!validate(data))
            return false;
        if (!DaoUtil.get_db_cfg().update("insert into zone_transfer(domain, ip) values(?, ?)", new Object[]{data.domain, data.ip})) {
            log.error("DB error!");
            return false;
        }
        cache.clear("zone_transfer");
        return true;
    }

    public void test(int id) throws Exception {
        Database db = DaoUtil.get_db_cfg();
        // Domain and ip are copied out and the connection is closed before the network call, so no
        // database handle stays open during the transfer.
        Query rs = db.query("select * from zone_transfer where id = ?", new Object[]{id});
        String domain = rs.getString("domain");
        String ip = rs.getString("ip");
        rs.close();
        db.close();

        // Every failure is rethrown as a plain Exception. Its message prefix tells the cause
        // apart: a connection IOException, a ZoneTransferException, or any other exception.
        try {
            ZoneTransferClient.testTransfer(domain, ip);
        } catch (IOException e) {
            throw new Exception("Conneciton error! : " + e.toString());
        } catch (ZoneTransferException e) {
            throw new Exception("Error while transfer! : " + e.toString());
        } catch (Exception e) {
            throw new Exception("Zone transfer error! : " + e.toString());
        }
    }
}

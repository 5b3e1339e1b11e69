/*
 * Caches computed report results in the report_cache table of the traffic database, keyed by a
 * comma-joined name, start time and end time. Stats and chart data go into separate rows under the
 * same key, and each reader finds its own kind by testing a column that only that kind fills.
 * Every method opens its own connection and closes it before returning.
 */
package nxd.dao;

import nxd.data.ReportChartData;
import nxd.data.ReportStatsData;
import nxd.lib.Database;
import nxd.lib.Query;

class ReportCache extends FirstDao {
    public ReportCache() {}

    /**
     * For example, name "top" with times "0101" and "0102" gives "top,0101,0102".
     */
    public String make_kw(String name, String stime, String etime) {
        return String.format("%s,%s,%s", name, stime, etime);
    }

    public void add_cache(String kw, ReportStatsData d) {
        log.debug("ReportCache.add_cache, " + kw);

        Database db = DaoUtil.get_db_traffic();
        // ctime is stamped by the database in minute-precision yyyyMMddHHmm form. The chart
        // columns stay null, which keeps this row out of get_chart.
        db.update("insert into report_cache(ctime, kw, req_sum, req_cnt, block_sum, block_cnt, domain_cnt, user_cnt, clt_ip_cnt)" +
                " values(formatdatetime(now(), 'yyyyMMddHHmm'), ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{ kw,
                        d.req_sum, d.req_cnt, d.block_sum, d.block_cnt, d.domain_cnt, d.user_cnt, d.clt_ip_cnt});
        db.close();
    }

    public void add_cache(String kw, ReportChartData d) {
        log.debug("ReportCache.add_cache, " + kw);

        Database db = DaoUtil.get_db_traffic();
        // The stats columns stay null, so get_stats, which requires req_sum, skips this row.
        db.update("insert into report_cache(ctime, kw, chart1, chart2)" +
                        " values(formatdatetime(now(), 'yyyyMMddHHmm'), ?, ?, ?)",
                new Object[]{ kw, d.chart1, d.chart2});
        db.close();
    }

    public ReportStatsData get_stats(String kw) {
        ReportStatsData d = null;

        Database db = DaoUtil.get_db_traffic();
        // Matches on kw and the stats columns, so ctime plays no part in which cached row comes back.
        Query row = db.query("select * from report_cache where kw = ? and req_sum is not null", new Object[]{ kw });

        // A null row means nothing is cached for this key, and null is returned.
        if (row != null) {
            d = new ReportStatsData();
            d.req_sum = row.getInt("req_sum");
            d.req_cnt = row.getInt("req_cnt");
            d.block_sum = row.getInt("block_sum");
            d.block_cnt = row.getInt("block_cnt");
            d.domain_cnt = row.getInt("domain_cnt");
            d.user_cnt = row.getInt("user_cnt");
            d.clt_ip_cnt = row.getInt("clt_ip_cnt");
            row.close();
        }
        db.close();
        return d;
    }

    public ReportChartData get_chart(String kw) {
        ReportChartData d = null;

        Database db = DaoUtil.get_db_traffic();
        // Requiring chart1 picks the chart row over a stats row with the same key.
        Query row = db.query("select * from report_cache where kw = ? and chart1 is not null", new Object[]{ kw });

        if (row != null) {
            d = new ReportChartData();
            d.chart1 = row.getString("chart1");
            d.chart2 = row.getString("chart2");
            row.close();
        }
        db.close();
        return d;
    }
}

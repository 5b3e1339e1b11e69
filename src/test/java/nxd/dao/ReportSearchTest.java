package nxd.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import database.lib.DateUtil;
import nxd.data.NetflowData;
import nxd.data.ReportChartData;
import nxd.data.ReportStatsData;
import nxd.data.SignalData;
import nxd.lib.Database;

class ReportSearchTest {

    /**
     * OLD is three hours before NOW, both as yyyyMMddHHmm.
     */
    static final String NOW = DateUtil.formatNow("yyyyMMddHHmm"), OLD = DateUtil.offset("yyyyMMddHHmm", -3 * 3600);

    static int ins(String sql, Object... p) {
        Database db = DaoUtil.get_db_traffic();
        assertTrue(db.update(sql, p));
        // Splitting on space or "(" makes the third token the table name, as in "insert into
        // log_user(user)". max(id) is taken as the row just inserted.
        int id = db.queryInt("select max(id) from " + sql.split("[ (]")[2]);
        db.close();
        return id;
    }

    static void log(String table, String ctime, int user, int ip, int dom, int cat, int cnt) {
        // dd is the day of month, for example "202401151030" gives "15".
        ins("insert into " + table + "(ctime, dd, user_id, clt_ip_id, domain_id, first_catid, cnt) values(?,?,?,?,?,?,?)",
                ctime, ctime.substring(6, 8), user, ip, dom, cat, cnt);
    }

    static String vals(String chart) {
        // Drops the three-letter day labels, so [["Mon",8],["Tue",0]] becomes [[8],[0]].
        return chart.replaceAll("\"\\w{3}\",", "");
    }

    @Test
    void d7Report() {
        String u = "d7u" + System.nanoTime(), dom = u + ".example.test", d = DateUtil.offset("yyyyMMdd", -12 * 86400L);
        String d2 = DateUtil.offset("yyyyMMdd", d, 2 * 86400L), slash = DateUtil.convert("yyyyMMdd", "yyyy/MM/dd", d);
        int uid = ins("insert into log_user(user) values(?)", u), ip = ins("insert into log_clt_ip(clt_ip) values(?)", "10.7.0.1");
        int did = ins("insert into log_domain(domain) values(?)", dom);
        ins("merge into log_category(id, category) key(id) values(77, 'Cat77')");
        log("log", d + "1030", uid, ip, did, 77, 5);
        log("log", d2 + "2359", uid, ip, did, 77, 3);
        log("block", d2 + "0000", uid, ip, did, 77, 2);
        // Seven days after d is the first day past the report week, so these 100 must not be
        // counted.
        log("log", DateUtil.offset("yyyyMMdd", d, 7 * 86400L) + "0000", uid, ip, did, 77, 100);
        // Daily totals for d alone: without a user, req_sum 8 and block_sum 2 come from this row,
        // not from the log rows.
        ins("insert into request_count_1d values(?, 8, 2, 2, 1, 1, 1, 1)", d);

        D7ReportDao r = new D7ReportDao(slash, "");
        assertEquals(slash, r.get_stime());
        assertEquals(DateUtil.convert("yyyyMMdd", "yyyy/MM/dd", DateUtil.offset("yyyyMMdd", d, 7 * 86400L)), r.get_etime());
        ReportStatsData s = r.get_stats();
        assertEquals(8, s.req_sum);
        assertEquals(2, s.block_sum);
        String trend = r.get_request_trend().chart1;
        assertTrue(trend.startsWith("[[\"" + DateUtil.convertLocale("yyyyMMdd", "EEE", d, Locale.US) + "\",8],"));
        // Without a user the trend also reads the daily totals, so d shows 8 and the d2 log rows
        // show 0.
        assertEquals("[[8],[0],[0],[0],[0],[0],[0]]", vals(trend));
        assertEquals("[[\"" + dom + "\",8]]", r.get_domain_top(10).chart1);
        assertEquals("[[\"" + dom + "\",2]]", r.get_domain_top(10).chart2);
        assertEquals("[[\"Cat77\",8]]", r.get_category_top(10).chart1);
        assertEquals("[[\"" + u + "\",8]]", r.get_user_top(10).chart1);
        assertEquals("[[\"10.7.0.1\",8]]", r.get_clt_ip_top(10).chart1);
        assertTrue(r.get_log_user_list().contains(u));

        // a second call is answered from report_cache
        ins("insert into request_count_1d values(?, 50, 9, 9, 9, 9, 9, 9)", d2);
        // The new row for d2 is not seen because the first report was cached under the same key.
        assertEquals(8, new D7ReportDao(d, "").get_stats().req_sum);
        assertEquals(trend, new D7ReportDao(d, "").get_request_trend().chart1);
        ReportCache cache = new ReportCache();
        ReportChartData chart = new ReportChartData();
        chart.chart1 = trend;
        cache.add_cache(u, s);
        cache.add_cache(u, chart);
        assertEquals(8, cache.get_stats(u).req_sum);
        assertEquals(trend, cache.get_chart(u).chart1);

        D7ReportDao ru = new D7ReportDao(d, u);
        s = ru.get_stats();
        // With a user, stats come from the log rows: 5+3=8 requests in 2 rows, 2 blocked in 1 row,
        // 1 domain.
        assertArrayEquals(new int[]{8, 2, 2, 1, 1}, new int[]{s.req_sum, s.req_cnt, s.block_sum, s.block_cnt, s.domain_cnt});
        // The 23:59 row stays on d2, the third day, and is not pushed into the next day.
        assertEquals("[[5],[0],[3],[0],[0],[0],[0]]", vals(ru.get_request_trend().chart1));
        assertEquals("[[0],[0],[2],[0],[0],[0],[0]]", vals(ru.get_request_trend().chart2));
        // A report for one user has no user or client IP ranking.
        assertEquals("", ru.get_user_top(10).chart1);
        assertEquals("", ru.get_clt_ip_top(10).chart1);

        // a missing start, or one later than seven days ago, becomes seven days ago
        String week = DateUtil.convert("yyyyMMdd", "yyyy/MM/dd", DateUtil.offset("yyyyMMdd", -604800));
        assertEquals(week, new D7ReportDao("", "").get_stime());
        assertEquals(week, new D7ReportDao(DateUtil.formatNow("yyyyMMdd"), "").get_stime());

        // a week across a clock change still has seven days
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // The week holds a clock change that makes one day 25 hours long. Adding 604800
            // seconds must still reach the same weekday, and the range must still give seven days
            // with the end excluded.
            assertEquals("20241028", DateUtil.offset("yyyyMMdd", "20241021", 604800));
            assertEquals(7, DateUtil.listDates("yyyyMMdd", "20241021", "20241028", 86400).length);
        } finally {
            // The default zone is JVM-wide and must be restored for other tests.
            java.util.TimeZone.setDefault(zone);
        }
    }

    static NetflowDao nf(String user, Consumer<NetflowDao> c) {
        NetflowDao n = new NetflowDao();
        n.user = user;
        c.accept(n);
        return n;
    }

    @Test
    void netflowSearch() {
        String u = "nfu" + System.nanoTime(), sql = "insert into netflow(ctime, user, clt_ip, src_ip, dst_ip, src_port, dst_port, size, protocol) values(?,?,?,?,?,?,?,?,?)";
        ins(sql, OLD, u, "10.9.0.1", 168361985L, 2130706442L, 40000, 80, 1000L, 6);
        ins(sql, NOW, u, "10.9.0.1", 168361985L, 2130706442L, 40000, 80, 100L, 6);
        ins(sql, NOW, u, "10.9.0.2", 168361986L, 2130706443L, 40001, 53, 50L, 17);

        // The OLD row lies outside the default time range, so only the two NOW rows count.
        assertEquals(2, nf(u, n -> {}).select_count());
        NetflowData x = nf(u, n -> {}).select_list().get(0);
        assertEquals(List.of(NOW, "10.9.0.2", "10.9.0.2", "127.0.0.11", 40001, 53, 50L, 17),
                List.of(x.ctime, x.clt_ip, x.src_ip, x.dst_ip, x.src_port, x.dst_port, x.size, x.protocol));
        // A four-hour window in slash format takes in the OLD row too.
        assertEquals(3, nf(u, n -> { n.stime = DateUtil.offset("yyyy/MM/dd HH:mm", -4 * 3600); n.etime = NOW; }).select_count());
        assertEquals(0, nf(u, n -> { n.stime = "202001010000"; n.etime = "202001020000"; }).select_count());
        assertEquals(1, nf(u, n -> n.clt_ip = "10.9.0.2").select_count());
        assertEquals(1, nf(u, n -> n.src_ip = "10.9.0.1").select_count());
        assertEquals(1, nf(u, n -> n.dst_ip = "127.0.0.11").select_count());
        // A dst_ip that is not an address, or protocol 1000, gives the same count as no filter.
        assertEquals(2, nf(u, n -> n.dst_ip = "no.ip").select_count());
        assertEquals(1, nf(u, n -> n.src_port = 40000).select_count());
        assertEquals(1, nf(u, n -> n.dst_port = 53).select_count());
        assertEquals(1, nf(u, n -> n.protocol = 6).select_count());
        assertEquals(2, nf(u, n -> n.protocol = 1000).select_count());
        // Page 2 with limit 1 is the second row of the ordered list; the first row is the 50-byte
        // one.
        List<NetflowData> p2 = nf(u, n -> { n.limit = 1; n.page = 2; }).select_list();
        assertEquals(1, p2.size());
        assertEquals(100L, p2.get(0).size);

        NetflowDao sum = nf(u, n -> n.user_sum_flag = true);
        assertEquals(1, sum.select_count());
        List<NetflowData> ls = sum.select_list();
        assertEquals(1, ls.size());
        assertEquals(u, ls.get(0).user);
        // A summary row per user: 100 + 50 = 150. The OLD 1000-byte row is outside the default
        // range.
        assertEquals(150L, ls.get(0).size);
    }

    static List<String> signals(String user, String ip, String flag) throws Exception {
        SignalDao s = new SignalDao();
        s.user = user;
        s.clt_ip = ip;
        if (flag != null) {
            s.stime = DateUtil.offset("yyyyMMddHHmm", -4 * 3600);
            s.etime = NOW;
            // Each signal type is a public boolean field signal_<flag>. It is set by reflection,
            // with a four-hour range that takes in the OLD row.
            SignalDao.class.getField("signal_" + flag).setBoolean(s, true);
        }
        List<String> ls = new ArrayList<>();
        for (SignalData d : s.select_list()) {
            assertEquals(user, d.user);
            ls.add(d.signal);
        }
        assertEquals(ls.size(), s.select_count());
        return ls;
    }

    @Test
    void signalSearch() throws Exception {
        String u = "sgu" + System.nanoTime();
        int uid = ins("insert into log_user(user) values(?)", u), ip1 = ins("insert into log_clt_ip(clt_ip) values(?)", "10.8.0.1"),
                ip2 = ins("insert into log_clt_ip(clt_ip) values(?)", "10.8.0.2");
        // the signal domains as SignalDao names them
        Method m = SignalDao.class.getDeclaredMethod("buildSignalCondition");
        m.setAccessible(true);
        Matcher dm = Pattern.compile("'(\\w+\\.signal\\.[^']+)'").matcher((String) m.invoke(new SignalDao()));
        int ping = 0;
        while (dm.find()) {
            int id = ins("insert into log_domain(domain) values(?)", dm.group(1));
            ping = ping > 0 ? ping : id;
            log("log", NOW, uid, ip1, id, 0, 1);
        }
        log("log", NOW, uid, ip2, ping, 0, 1);
        log("log", OLD, uid, ip1, ping, 0, 1);
        log("log", NOW, uid, ip1, ins("insert into log_domain(domain) values(?)", "www.example.test"), 0, 1);

        assertEquals(List.of("PING", "IPUPDATE", "SWITCH", "STOP", "START", "PING"), signals(u, "", null));
        assertEquals(List.of("PING"), signals(u, "10.8.0.2", null));
        // The four-hour range adds the OLD PING, which makes three.
        assertEquals(List.of("PING", "PING", "PING"), signals(u, "", "ping"));
        for (String t : new String[]{"start", "stop", "switch", "ipupdate"}) {
            assertEquals(List.of(t.toUpperCase()), signals(u, "", t));
        }
        assertEquals(List.of(), signals(u, "10.8.0.9", null));
    }
}

package nxd.data;

public class ReportStatsData {

    /**
     * All counters start at 0 until a report fills them.
     */
    public int req_sum = 0;
    public int req_cnt = 0;
    public int block_sum = 0;
    public int block_cnt = 0;
    public int domain_cnt = 0;
    public int user_cnt = 0;
    public int clt_ip_cnt = 0;
}

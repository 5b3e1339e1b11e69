package nxd.data;

public class NetflowData {

    public String ctime = "";
    public String clt_ip = "";
    public String user = "";
    public String src_ip = "";
    public String dst_ip = "";
    public int src_port = 0;
    public int dst_port = 0;
    /**
     * A long, so large sizes do not overflow an int.
     */
    public long size = 0;
    public int protocol = 0;
}

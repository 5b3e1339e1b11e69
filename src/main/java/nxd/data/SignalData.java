package nxd.data;

public class SignalData {

    /**
     * One record held as text; ctime is not parsed.
     */
    public String ctime = "";
    public String user = "";
    public String clt_ip = "";
    public String signal = "";
}

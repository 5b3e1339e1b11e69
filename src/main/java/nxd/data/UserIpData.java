package nxd.data;

public class UserIpData {

    public int id = 0;
    public int user_id = 0;
    /**
     * A range from start_ip to end_ip, kept as text.
     */
    public String start_ip = "";
    public String end_ip = "";
}

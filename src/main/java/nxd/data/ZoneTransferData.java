package nxd.data;

public class ZoneTransferData {

    public int id = 0;
    public String domain = "";
    public String ip = "";

    /**
     * Nulls become empty; domain and ip are trimmed.
     */
    public void sanitize() {
        domain = domain == null ? "" : domain.trim();
        ip = ip == null ? "" : ip.trim();
    }
}

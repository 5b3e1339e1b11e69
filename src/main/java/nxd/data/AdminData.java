package nxd.data;

public class AdminData {

    public String name = "";
    public String admin_pw = "";
    public String client_pw = "";

    /**
     * Nulls become empty and values are trimmed, passwords included.
     */
    public void sanitize() {
        name = name == null ? "" : name.trim();
        admin_pw = admin_pw == null ? "" : admin_pw.trim();
        client_pw = client_pw == null ? "" : client_pw.trim();
    }
}

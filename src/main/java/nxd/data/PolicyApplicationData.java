package nxd.data;

public class PolicyApplicationData {

    public boolean enable_control = false;
    public int execution_interval = 0;
    public boolean block_ultrasurf = false;
    public boolean block_tor = false;
    public String pname = "";
    public String title = "";
    public String exclude = "";

    /**
     * Trims the text fields; the flags and execution_interval pass unchecked.
     */
    public void sanitize() {
        pname = pname == null ? "" : pname.trim();
        title = title == null ? "" : title.trim();
        exclude = exclude == null ? "" : exclude.trim();
    }
}

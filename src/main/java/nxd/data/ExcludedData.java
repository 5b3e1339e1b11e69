package nxd.data;

public class ExcludedData {

    public int id = 0;
    /**
     * ctime is kept as text and not parsed into a date.
     */
    public String ctime = "";
    public String domain = "";
    public String reason = "";
}

package nxd.data;

public class CategoryDomainData {

    public int id = 0;
    public int category_id = 0;
    public String domain = "";

    /**
     * Only trims; letter case and any trailing dot stay.
     */
    public void sanitize() {
        domain = domain == null ? "" : domain.trim();
    }
}

package nxd.data;

public class JahaslistData {

    public int id = 0;
    public String domain = "";
    public int category_id = 0;
    public String category_name = "";

    /**
     * Trims domain and category_name; category_id is kept as given.
     */
    public void sanitize() {
        domain = domain == null ? "" : domain.trim();
        category_name = category_name == null ? "" : category_name.trim();
    }
}

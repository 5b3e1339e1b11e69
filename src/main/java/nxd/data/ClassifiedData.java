package nxd.data;

/**
 * A plain holder with no sanitize(); every field starts empty, not null.
 */
public class ClassifiedData {

    public String domain = "";
    public String last_url = "";
    public String charset = "";
    public String title = "";
    public String description = "";
    public String body_text = "";
    public String reason = "";
    public String category_name = "";
}

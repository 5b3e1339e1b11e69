package nxd.data;

public class CategoryData {

    public int id = 0;
    public String name = "";
    public String description = "";
    public boolean system_flag = false;
    // set when the category is chosen in a policy
    public boolean check_flag = false;

    /**
     * Only the text fields are normalised; id and the flags are kept.
     */
    public void sanitize() {
        name = name == null ? "" : name.trim();
        description = description == null ? "" : description.trim();
    }
}

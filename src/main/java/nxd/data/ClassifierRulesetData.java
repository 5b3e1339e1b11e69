package nxd.data;

public class ClassifierRulesetData {

    public int id = 0;
    public String target = "";
    public String keyword = "";
    public int points = 0;
    public int hits = 0;
    public int category_id = 0;
    public String category_name = "";

    /**
     * Trimming keeps " foo" and "foo" from being stored as different keywords.
     */
    public void sanitize() {
        target = target == null ? "" : target.trim();
        keyword = keyword == null ? "" : keyword.trim();
        category_name = category_name == null ? "" : category_name.trim();
    }
}

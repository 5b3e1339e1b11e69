package nxd.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class WhitelistData {

    public int id = 0;
    public String domain = "";
    public String keyword = "";
    public boolean bypass_auth = false;
    public boolean bypass_filter = false;
    public boolean bypass_log = false;
    public boolean admin_block = false;
    /**
     * LinkedHashMap keeps the policies in the order they were added.
     */
    public Map<Integer, PolicyData> applied_policy_map = new LinkedHashMap<>();
    // policy ids for update(); null leaves no policy
    public String[] applied_policy_arr = null;

    /**
     * Trims domain and keyword; the flags and policy links stay as they are.
     */
    public void sanitize() {
        domain = domain == null ? "" : domain.trim();
        keyword = keyword == null ? "" : keyword.trim();
    }
}

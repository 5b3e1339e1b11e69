package nxd.data;

public class ClassifierSetupData {

    public int dns_test_timeout = 0;
    public int http_conn_timeout = 0;
    public int http_read_timeout = 0;
    public int classified_retention_days = 0;
    public boolean disable_domain_pattern_dic = false;
    public boolean disable_classification = false;
    public String repository_url = "";
    public boolean enable_auto_update = false;
    public boolean keep_html_text = false;

    /**
     * repository_url is the only text field; the timeouts and day counts pass through unchecked.
     */
    public void sanitize() {
        repository_url = repository_url == null ? "" : repository_url.trim();
    }
}

package nxd.data;

public class LdapData {

    public int id = 0;
    public String host = "";
    public String admin = "";
    public String passwd = "";
    // the password as given to the LDAP client
    public String passwd_not_encoded = "";
    public String basedn = "";
    public String domain = "";
    public int period = 0;
    public boolean follow_referral = false;
    /**
     * 1 is Active Directory; any other value is OpenLDAP style, as in LdapClient.
     */
    public int ldap_type = 0;
    public String exclude_keyword = "";
    public String dns_ip = "";
    public int dns_timeout = 0;
    public boolean dns_load_balance = false;

    /**
     * Both passwords are trimmed, so leading or trailing spaces can never be part of a bind
     * password.
     */
    public void sanitize() {
        host = host == null ? "" : host.trim();
        admin = admin == null ? "" : admin.trim();
        passwd = passwd == null ? "" : passwd.trim();
        passwd_not_encoded = passwd_not_encoded == null ? "" : passwd_not_encoded.trim();
        basedn = basedn == null ? "" : basedn.trim();
        domain = domain == null ? "" : domain.trim();
        exclude_keyword = exclude_keyword == null ? "" : exclude_keyword.trim();
        dns_ip = dns_ip == null ? "" : dns_ip.trim();
    }
}

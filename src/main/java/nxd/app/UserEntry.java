package nxd.app;

/**
 * One user as LdapUpdater compares it: the database id (0 for an entry read from LDAP), the login
 * name and the entry's DN in the directory.
 */
public class UserEntry {

    public int id = 0;
    public String name = "";
    public String ldapDn = "";

    public UserEntry(int id, String name, String ldapDn) {
        this.id = id;
        this.name = name;
        this.ldapDn = ldapDn;
    }
}

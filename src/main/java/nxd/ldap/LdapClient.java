package nxd.ldap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

import database.lib.Strings;
import nxd.app.UserEntry;

/**
 * One LDAP connection (JNDI, port 389), bound on construction with the given DN or account name
 * and password. ldap_type 1 is Active Directory (users by sAMAccountName, groups of class group);
 * other types are OpenLDAP style (inetOrgPerson by uid, groupOfNames by cn). Group members are the
 * DNs in member. Failures never throw: the text of the last one is in getError().
 */
public class LdapClient {

    /**
     * Used for both the connection URL and toString().
     */
    public static final int PORT = 389;

    // Names left out of fetch(); compared ignoring case.
    public String[] excludeUsers = new String[0];
    public String[] excludeGroups = new String[0];

    private final String host;
    private final String baseDn;
    private final int ldapType;
    private final boolean followReferral;
    /**
     * Stays null after a failed or skipped bind; every method checks it first.
     */
    private LdapContext ctx = null;
    /**
     * Only the last failure is kept; each new one overwrites the text.
     */
    private String error = "";

    public LdapClient(String host, String bindName, String passwd, String baseDn, int ldapType,
            boolean followReferral) {
        this.host = host;
        this.baseDn = baseDn;
        this.ldapType = ldapType;
        this.followReferral = followReferral;

        // An empty password would make an anonymous bind, which proves nothing.
        if (Strings.isEmpty(bindName) || Strings.isEmpty(passwd)) {
            error = "Bind name or password missing!";
            return;
        }
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // host may be a name or an address; the port is always 389.
        env.put(Context.PROVIDER_URL, "ldap://" + host + ":" + PORT);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, bindName);
        env.put(Context.SECURITY_CREDENTIALS, passwd);
        // With follow, referrals are chased to other servers. With ignore, they end a search with
        // PartialResultException, which search() absorbs.
        env.put(Context.REFERRAL, followReferral ? "follow" : "ignore");
        // Values are in milliseconds: 5 s to connect and 60 s per read.
        env.put("com.sun.jndi.ldap.connect.timeout", "5000");
        env.put("com.sun.jndi.ldap.read.timeout", "60000");
        try {
            // The bind happens here, so wrong credentials fail at construction, not at the first
            // search.
            ctx = new InitialLdapContext(env, null);
        } catch (NamingException e) {
            setError(e);
        }
    }

    public boolean isConnected() {
        return ctx != null;
    }

    public String getError() {
        return error;
    }

    // Reads the base entry.
    public boolean ping() {
        if (ctx == null) {
            return false;
        }
        try {
            SearchControls sc = new SearchControls();
            // Reads only the base entry itself, so the size of the tree does not matter.
            sc.setSearchScope(SearchControls.OBJECT_SCOPE);
            sc.setReturningAttributes(new String[]{"objectClass"});
            NamingEnumeration<SearchResult> en = ctx.search(baseDn, "(objectClass=*)", sc);
            boolean found = en.hasMore();
            en.close();
            return found;
        } catch (NamingException e) {
            setError(e);
            return false;
        }
    }

    /**
     * Returns {users: name -> UserEntry (id 0), groups: name -> DN, relations: [user name, group
     * name]}, excluded names left out. After any error all three are empty (a partial download
     * must not drive deletes) and getError() says why.
     */
    public Object[] fetch() {
        Map<String, UserEntry> users = new HashMap<>();
        Map<String, String> groups = new HashMap<>();
        List<String[]> rels = new ArrayList<>();
        if (ctx == null) {
            return new Object[]{users, groups, rels};
        }
        boolean ad = ldapType == 1;
        String userAttr = ad ? "sAMAccountName" : "uid";
        // In AD, computer accounts also have objectClass user, so they are filtered out.
        String userFilter = ad ? "(&(objectClass=user)(!(objectClass=computer)))" : "(objectClass=inetOrgPerson)";
        String groupFilter = ad ? "(objectClass=group)" : "(objectClass=groupOfNames)";
        Map<LdapName, String> userByDn = new HashMap<>();
        try {
            // Users must be read before groups, because member DNs become user names through
            // userByDn.
            search(userFilter, new String[]{userAttr}, r -> {
                String name = value(r.getAttributes().get(userAttr));
                if (Strings.isEmpty(name) || isExcluded(name, excludeUsers)) {
                    return;
                }
                // A name found twice keeps the entry found last.
                users.put(name, new UserEntry(0, name, r.getNameInNamespace()));
                LdapName dn = dn(r.getNameInNamespace());
                if (dn != null) {
                    userByDn.put(dn, name);
                }
            });
            search(groupFilter, new String[]{"cn", "member"}, r -> {
                String name = value(r.getAttributes().get("cn"));
                if (Strings.isEmpty(name) || isExcluded(name, excludeGroups)) {
                    return;
                }
                groups.put(name, r.getNameInNamespace());
                Attribute member = r.getAttributes().get("member");
                for (int i = 0; member != null && i < member.size(); i++) {
                    // A member that is not a loaded user adds no relation. This covers excluded
                    // users, nested groups and DNs outside the base.
                    String user = userByDn.get(dn(String.valueOf(get(member, i))));
                    if (user != null) {
                        rels.add(new String[]{user, name});
                    }
                }
            });
        } catch (Exception e) {
            setError(e);
            users.clear();
            groups.clear();
            rels.clear();
        }
        return new Object[]{users, groups, rels};
    }

    public void close() {
        if (ctx != null) {
            try {
                ctx.close();
            } catch (NamingException e) {
            }
            // Null afterwards, so isConnected() turns false and a second close() does nothing.
            ctx = null;
        }
    }

    @Override
    public String toString() {
        // Leaves out the bind name and password.
        return "ldap://" + host + ":" + PORT + "/" + baseDn + " (type " + ldapType + ")";
    }

    // Walks a subtree search of the base DN.
    private void search(String filter, String[] attrs, Consumer<SearchResult> each) throws Exception {
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        sc.setReturningAttributes(attrs);
        // Searches the whole subtree below the base DN.
        NamingEnumeration<SearchResult> en = ctx.search(baseDn, filter, sc);
        try {
            while (en.hasMore()) {
                each.accept(en.next());
            }
        } catch (PartialResultException e) {
            // Referrals left unfollowed end the enumeration this way.
            if (followReferral) {
                throw e;
            }
        }
    }

    private static String value(Attribute attr) {
        // Only the first value of a multi-valued attribute is used.
        return attr == null ? "" : String.valueOf(get(attr, 0));
    }

    private static Object get(Attribute attr, int i) {
        try {
            return attr.get(i);
        } catch (NamingException e) {
            // A value that cannot be read counts as empty instead of aborting the fetch.
            return "";
        }
    }

    // A DN in a form that compares equal whatever its letter case and spacing; null when invalid.
    private static LdapName dn(String dn) {
        try {
            return new LdapName(dn);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isExcluded(String name, String[] names) {
        for (String n : names) {
            // equalsIgnoreCase gives false for a null name.
            if (n.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private void setError(Exception e) {
        // String.valueOf, since getMessage() may return null.
        error = String.valueOf(e.getMessage());
        Throwable cause = e.getCause();
        // The root cause holds the underlying error, such as a socket failure.
        if (e instanceof NamingException && ((NamingException) e).getRootCause() != null) {
            cause = ((NamingException) e).getRootCause();
        }
        if (cause != null) {
            error += " (" + cause + ")";
        }
    }
}

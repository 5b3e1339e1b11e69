/*
 * Keeps host and keyword lists that decide, per numbered policy, whether a host skips
 * authentication, skips filtering, is blocked or is admin-blocked, plus one list of hosts and
 * keywords blocked for every policy. The per-policy add methods fill hash maps keyed by host + "_"
 * + policy and lists of Rule objects, and mark that policy as enabled. The matches methods check
 * the exact key, then a "*." key for each parent domain, then the keywords of that policy. The
 * public methods that touch this state are synchronized, and the one-argument overloads pass
 * policy 0 to them. joinHosts and joinKeywords turn the per-policy lists into comma-joined
 * strings.
 */
package nxd.app;

import database.lib.Strings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class WhitelistDic {
    /**
     * Shared instance, created lazily by getInstance under the class lock.
     */
    private static WhitelistDic instance = null;
    /**
     * Used as sets: only the keys matter and every value is "". A key is the host plus "_" plus
     * the policy, such as "example.com_3".
     */
    private Map<String, String> bypassAuth, bypassFilter, blockMap, adminBlock;
    /**
     * Keyword rules of each kind. A rule applies only to lookups with the same policy number.
     */
    private List<Rule> bypassAuthKw, bypassFilterKw, blockKw, adminBlockKw;
    /**
     * A policy counts as enabled when its id is a key here. The Boolean value is never read, and
     * neither clear nor clearKw removes entries.
     */
    private Map<Integer, Boolean> enabledPolicies;
    /**
     * Keys are bare hosts with no policy suffix, because full blocks apply to every policy.
     */
    private Map<String, String> fullBlock;
    /**
     * All rules here carry policy 0, but matchesFull ignores the policy.
     */
    private List<Rule> globalKw;
    /**
     * Insertion-ordered lists per policy that feed joinHosts and joinKeywords. Duplicates are
     * kept.
     */
    private Map<Integer, ArrayList<String>> policyHosts, policyKeywords;

    public WhitelistDic() {
        bypassAuth = new HashMap<String, String>();
        bypassFilter = new HashMap<String, String>();
        blockMap = new HashMap<String, String>();
        adminBlock = new HashMap<String, String>();
        bypassAuthKw = new ArrayList<Rule>();
        bypassFilterKw = new ArrayList<Rule>();
        blockKw = new ArrayList<Rule>();
        adminBlockKw = new ArrayList<Rule>();
        enabledPolicies = new HashMap<Integer, Boolean>();
        fullBlock = new HashMap<String, String>();
        globalKw = new ArrayList<Rule>();
        policyHosts = new HashMap<Integer, ArrayList<String>>();
        policyKeywords = new HashMap<Integer, ArrayList<String>>();
    }

    public static synchronized WhitelistDic getInstance() {
        if ( WhitelistDic.instance == null ) {
            WhitelistDic.instance = new WhitelistDic();
        }
        return WhitelistDic.instance;
    }

    private void enablePolicy(int id) {
        this.enabledPolicies.put( id, true );
    }

    private boolean isPolicyEnabled(int id) {
        return this.enabledPolicies.containsKey( id );
    }

    /**
     * "*.example.com" with policy 3 stores "*.example.com_3" for subdomains and "example.com_3" so
     * the bare domain matches too.
     */
    public synchronized void addBypassAuth(String host, int policy) {
        String key = host + "_" + policy;
        this.bypassAuth.put( key, "" );
        // The key starts with "*." only when the host does, since the policy suffix is appended
        // after it.
        if ( key.startsWith("*.") ) {
            this.bypassAuth.put( key.substring(2), "" );
        }
        this.enablePolicy( policy );
    }

    /**
     * One host feeds two places: the list behind joinHosts and the bypassFilter map used by
     * matchesFilter.
     */
    public synchronized void addPolicyHost(String host, int policy) {
        ArrayList<String> hosts = this.policyHosts.get(policy);
        // The first host for a policy creates its list. Putting it back is harmless when the list
        // already existed.
        if ( hosts == null ) hosts = new ArrayList<String>();
        hosts.add(host);
        this.policyHosts.put( policy, hosts );
        String key = host + "_" + policy;
        this.bypassFilter.put( key, "" );
        if ( key.startsWith("*.") ) {
            this.bypassFilter.put( key.substring(2), "" );
        }
        this.enablePolicy( policy );
    }

    public synchronized void addBlock(String host, int policy) {
        String key = host + "_" + policy;
        this.blockMap.put( key, "" );
        if ( key.startsWith("*.") ) {
            this.blockMap.put( key.substring(2), "" );
        }
        this.enablePolicy( policy );
    }

    public synchronized void addAdminBlock(String host, int policy) {
        String key = host + "_" + policy;
        this.adminBlock.put( key, "" );
        if ( key.startsWith("*.") ) {
            this.adminBlock.put( key.substring(2), "" );
        }
        this.enablePolicy( policy );
    }

    /**
     * Unlike the per-policy adders, this neither appends a policy nor enables one.
     */
    public synchronized void addFullBlock(String host) {
        this.fullBlock.put( host, "" );
        if ( host.startsWith("*.") ) {
            this.fullBlock.put( host.substring(2), "" );
        }
    }

    public synchronized void addBypassAuthKw(String kw, int policy) {
        this.bypassAuthKw.add( new Rule(kw, policy) );
        this.enablePolicy( policy );
    }

    /**
     * Feeds both the list behind joinKeywords and the rules used by matchesFilter.
     */
    public synchronized void addPolicyKeyword(String kw, int policy) {
        ArrayList<String> keywords = this.policyKeywords.get(policy);
        if ( keywords == null ) keywords = new ArrayList<String>();
        keywords.add(kw);
        this.policyKeywords.put( policy, keywords );
        this.bypassFilterKw.add( new Rule(kw, policy) );
        this.enablePolicy( policy );
    }

    public synchronized void addBlockKw(String kw, int policy) {
        this.blockKw.add( new Rule(kw, policy) );
        this.enablePolicy( policy );
    }

    public synchronized void addAdminBlockKw(String kw, int policy) {
        this.adminBlockKw.add( new Rule(kw, policy) );
        this.enablePolicy( policy );
    }

    public synchronized void addGlobalKw(String kw) {
        this.globalKw.add( new Rule(kw, 0) );
    }

    /**
     * Empties only the host side. Keyword rules and the enabled-policy set stay as they are.
     */
    public synchronized void clear() {
        bypassAuth.clear();
        bypassFilter.clear();
        blockMap.clear();
        adminBlock.clear();
        policyHosts.clear();
        fullBlock.clear();
    }

    /**
     * Empties only the keyword side, the counterpart of clear.
     */
    public synchronized void clearKw() {
        bypassAuthKw.clear();
        bypassFilterKw.clear();
        blockKw.clear();
        adminBlockKw.clear();
        policyKeywords.clear();
        globalKw.clear();
    }

    /**
     * A policy that never had any rule added returns false at once, before any map lookup.
     */
    public synchronized boolean matchesAuth(String host, int policy) {
        if ( !this.isPolicyEnabled( policy ) ) return false;
        String h = host + "_" + policy;
        if ( bypassAuth.containsKey( h ) ) return true;
        int dot = -1;
        // Strips one label per pass and tests the rest as a wildcard. For "a.b.example.com_3" it
        // tries "*.b.example.com_3", "*.example.com_3" and "*.com_3". A host with no dot skips the
        // loop.
        while ( (dot = h.indexOf('.')) > -1 ) {
            h = h.substring(dot + 1);
            if ( bypassAuth.containsKey( "*." + h ) ) return true;
        }
        // Keyword rules are tried last, against the bare host without the policy suffix.
        for ( Rule rule : bypassAuthKw ) {
            if ( rule.policy != policy ) continue;
            // A plain substring hit is enough, so the keyword "ads" matches "myads.net".
            if ( host.indexOf( rule.keyword ) > -1 ) return true;
            // Only keywords containing '*' get a regex. "foo*bar" matches "xfooybarz".
            if ( rule.wildcard && host.matches(rule.pattern) ) return true;
        }
        return false;
    }

    /**
     * Not synchronized itself, but it only delegates to the synchronized method.
     */
    public boolean matchesAuth(String host) {
        return this.matchesAuth(host, 0);
    }

    /**
     * Same steps as matchesAuth, over bypassFilter and bypassFilterKw.
     */
    public synchronized boolean matchesFilter(String host, int policy) {
        if ( !this.isPolicyEnabled( policy ) ) return false;
        String h = host + "_" + policy;
        if ( bypassFilter.containsKey( h ) ) return true;
        int dot = -1;
        while ( (dot = h.indexOf('.')) > -1 ) {
            h = h.substring(dot + 1);
            if ( bypassFilter.containsKey( "*." + h ) ) return true;
        }
        for ( Rule rule : bypassFilterKw ) {
            if ( rule.policy != policy ) continue;
            if ( host.contains( rule.keyword ) ) return true;
            if ( rule.wildcard && host.matches( rule.pattern ) ) return true;
        }
        return false;
    }

    public boolean matchesFilter(String host) {
        return this.matchesFilter( host, 0 );
    }

    /**
     * Same steps as matchesAuth, over blockMap and blockKw.
     */
    public synchronized boolean matchesBlock(String host, int policy) {
        if ( !this.isPolicyEnabled( policy ) ) return false;
        String h = host + "_" + policy;
        if ( blockMap.containsKey( h ) ) return true;
        int dot = -1;
        while ( (dot = h.indexOf('.')) > -1 ) {
            h = h.substring(dot + 1);
            if ( blockMap.containsKey( "*." + h ) ) return true;
        }
        for ( Rule rule : blockKw ) {
            if ( rule.policy != policy ) continue;
            if ( host.contains( rule.keyword ) ) return true;
            if ( rule.wildcard && host.matches( rule.pattern ) ) return true;
        }
        return false;
    }

    public boolean matchesBlock(String host) {
        return this.matchesBlock( host, 0 );
    }

    /**
     * Same steps as matchesAuth, over adminBlock and adminBlockKw.
     */
    public synchronized boolean matchesAdminBlock(String host, int policy) {
        if ( !this.isPolicyEnabled( policy ) ) return false;
        String h = host + "_" + policy;
        if ( adminBlock.containsKey( h ) ) return true;
        int dot = -1;
        while ( (dot = h.indexOf('.')) > -1 ) {
            h = h.substring(dot + 1);
            if ( adminBlock.containsKey( "*." + h ) ) return true;
        }
        for ( Rule rule : adminBlockKw ) {
            if ( rule.policy != policy ) continue;
            if ( host.contains( rule.keyword ) ) return true;
            if ( rule.wildcard && host.matches( rule.pattern ) ) return true;
        }
        return false;
    }

    public boolean matchesAdminBlock(String host) {
        return this.matchesAdminBlock( host, 0 );
    }

    public synchronized boolean matchesFull(String host) {
        String h = host;
        if ( fullBlock.containsKey( h ) ) return true;
        int dot = -1;
        while ( (dot = h.indexOf('.')) > -1 ) {
            h = h.substring(dot + 1);
            if ( fullBlock.containsKey( "*." + h ) ) return true;
        }
        for ( Rule rule : globalKw ) {
            if ( host.contains( rule.keyword ) ) return true;
            if ( rule.wildcard && host.matches( rule.pattern ) ) return true;
        }
        return false;
    }

    /**
     * Joins the sorted hosts of policy 0 and of the given policy with commas.
     */
    public synchronized String joinHosts(int policy) {
        // Policy-0 hosts always come first. Sorting happens in place, so the stored list stays
        // sorted afterwards.
        List<String> base = this.policyHosts.get(0);
        if ( base == null ) base = new ArrayList<String>();
        Collections.sort(base);
        String basePart = Strings.join(base, ",");
        // For policy 0 only the base part is returned, which avoids listing the same hosts twice.
        if ( policy == 0 ) return basePart;
        List<String> hosts = this.policyHosts.get(policy);
        if ( hosts == null ) return basePart;
        // Policy 0 with ["b","a"] and policy 5 with ["d","c"] gives "a,b,c,d". Each part is sorted
        // on its own, not merged.
        Collections.sort(hosts);
        // With no policy-0 hosts the leading comma is left out.
        if ( basePart.isEmpty() ) return Strings.join(hosts, ",");
        return basePart + "," + Strings.join(hosts, ",");
    }

    public synchronized String joinKeywords(int policy) {
        // Same layout as joinHosts, but keywords are not sorted and keep insertion order.
        List<String> base = this.policyKeywords.get(0);
        if ( base == null ) base = new ArrayList<String>();
        String basePart = Strings.join(base, ",");
        if ( policy == 0 ) return basePart;
        List<String> keywords = this.policyKeywords.get(policy);
        if ( keywords == null ) return basePart;
        if ( basePart.isEmpty() ) return Strings.join(keywords, ",");
        return basePart + "," + Strings.join(keywords, ",");
    }

    /**
     * Prints keys of three host maps and three rule lists, each under a bracketed heading and
     * followed by a blank line. HashMap keys come out in no fixed order.
     */
    public synchronized void dump() {
        System.out.println("[WhitelistDic.bypass_auth]");
        for ( String it : bypassAuth.keySet() ) {
            System.out.println(it);
        }
        System.out.println("");
        System.out.println("[WhitelistDic.bypass_filter]");
        for ( String it : bypassFilter.keySet() ) {
            System.out.println(it);
        }
        System.out.println("");
        System.out.println("[WhitelistDic.admin_block]");
        for ( String it : adminBlock.keySet() ) {
            System.out.println(it);
        }
        System.out.println("");
        System.out.println("[WhitelistDic.bypass_auth_kw]");
        for ( Rule it : bypassAuthKw ) {
            System.out.printf("kw = %s, policy = %s\n", it.keyword, it.policy);
        }
        System.out.println("");
        System.out.println("[WhitelistDic.bypass_filter_kw]");
        for ( Rule it : bypassFilterKw ) {
            System.out.printf("kw = %s, policy = %s\n", it.keyword, it.policy);
        }
        System.out.println("");
        System.out.println("[WhitelistDic.admin_block_kw]");
        for ( Rule it : adminBlockKw ) {
            System.out.printf("kw = %s, policy = %s\n", it.keyword, it.policy);
        }
        System.out.println("");
    }

    /**
     * One keyword and its policy, plus a regex built once at construction when the keyword holds a
     * '*'.
     */
    private class Rule {
        /**
         * Compared as a literal substring, even when it holds '*'.
         */
        public String keyword = "";
        public int policy = 0;
        public boolean wildcard = false;
        /**
         * Stays "" unless wildcard is true, and the match methods read it only in that case.
         */
        public String pattern = "";

        public Rule(String kw, int policy) {
            this.keyword = kw;
            this.policy = policy;
            // Any '*' anywhere in the keyword makes it a wildcard rule.
            if ( keyword.indexOf('*') > -1 ) {
                this.wildcard = true;
                // A keyword such as "foo*bar" becomes ".*foo.*bar.*". String.matches needs the
                // whole host to match, so the leading and trailing ".*" let the keyword sit
                // anywhere in it.
                // Every other character is quoted, so the dot in "a.b*c" matches only a dot.
                this.pattern = ".*" + Pattern.quote(kw).replace("*", "\\E.*\\Q") + ".*";
            }
        }
    }
}

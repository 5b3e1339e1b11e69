package nxd.app;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class WhitelistDicTest {

    @Test
    void matchesExactWildcardAndKeywordRulesPerPolicy() {
        WhitelistDic dic = new WhitelistDic();
        // A *. rule also matches the bare domain, but not a name that only ends in its text.
        dic.addBypassAuth("*.ex1.test", 3);
        dic.addBlock("other.test", 4);
        assertTrue(dic.matchesAuth("a.b.ex1.test", 3));
        assertTrue(dic.matchesAuth("ex1.test", 3));
        // Rules belong to one policy; another policy id finds nothing.
        assertFalse(dic.matchesAuth("ex1.test", 4));
        assertFalse(dic.matchesAuth("ex1.test", 5));
        assertFalse(dic.matchesAuth("notex1.test", 3));

        // Without a wildcard only the exact name matches.
        dic.addPolicyHost("exact.test", 0);
        assertTrue(dic.matchesFilter("exact.test"));
        assertFalse(dic.matchesFilter("www.exact.test"));

        dic.addBlockKw("casino", 3);
        assertTrue(dic.matchesBlock("bigcasino.test", 3));
        assertFalse(dic.matchesBlock("bigcasino.test", 4));
        // A * inside a keyword keeps the order: ad must come before srv.
        dic.addAdminBlockKw("ad*srv", 3);
        assertTrue(dic.matchesAdminBlock("ad1.srv.test", 3));
        assertFalse(dic.matchesAdminBlock("srv.ad.test", 3));
        dic.addBypassAuthKw("login", 0);
        // The one-argument checks find rules added under policy 0.
        assertTrue(dic.matchesAuth("login.corp.test"));

        dic.addFullBlock("*.bad.test");
        dic.addGlobalKw("porn*hub");
        assertTrue(dic.matchesFull("x.y.bad.test"));
        assertTrue(dic.matchesFull("bad.test"));
        assertTrue(dic.matchesFull("pornxhub.test"));
        assertFalse(dic.matchesFull("good.test"));
    }

    @Test
    void joinsHostsSortedKeywordsInOrderAndClearsSeparately() {
        WhitelistDic dic = new WhitelistDic();
        dic.addPolicyHost("b.test", 0);
        dic.addPolicyHost("a.test", 0);
        dic.addPolicyHost("d.test", 2);
        dic.addPolicyHost("c.test", 2);
        dic.addPolicyKeyword("k2", 0);
        dic.addPolicyKeyword("k1", 0);
        dic.addPolicyKeyword("k3", 2);
        // Policy 0 hosts are joined into every policy's list, and the result is sorted by name.
        assertEquals("a.test,b.test,c.test,d.test", dic.joinHosts(2));
        assertEquals("a.test,b.test", dic.joinHosts(5));
        // Keywords keep the order they were added in, without sorting.
        assertEquals("k2,k1,k3", dic.joinKeywords(2));
        assertEquals("k2,k1", dic.joinKeywords(0));

        // clear() drops the hosts only; keywords remain until clearKw().
        dic.clear();
        assertEquals("", dic.joinHosts(2));
        assertFalse(dic.matchesFilter("a.test"));
        assertTrue(dic.matchesFilter("xk3x", 2));
        dic.clearKw();
        assertEquals("", dic.joinKeywords(2));
        assertFalse(dic.matchesFilter("xk3x", 2));
    }
}

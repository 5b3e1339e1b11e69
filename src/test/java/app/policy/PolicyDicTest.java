package app.policy;

import static org.junit.jupiter.api.Assertions.*;

import app.model.Policy;
import org.junit.jupiter.api.Test;

class PolicyDicTest {

    static Policy policy(int id, String name, String start, String end) {
        Policy p = new Policy();
        p.id = id;
        p.name = name;
        p.bt_stime = start;
        p.bt_etime = end;
        return p;
    }

    @Test
    void fallsBackToPolicyOneAndAppliesBlockTime() {
        PolicyDic dic = PolicyDic.getInstance();
        // Policy 1 must exist, because unknown ids fall back to it.
        dic.put(policy(1, "Default", "", ""));
        Policy always = policy(801, "always", "0000", "2400");
        // Equal start and end counts as an empty block window, not a whole day.
        Policy equal = policy(802, "equal", "0930", "0930");
        // Start after end is not treated as crossing midnight, so this policy is never blocked.
        Policy never = policy(803, "never", "2400", "0000");
        dic.put(always);
        dic.put(equal);
        dic.put(never);
        assertSame(always, dic.get(801));
        assertEquals("equal", dic.getName(802));
        assertEquals(1, dic.get(899).id);
        assertEquals("Default", dic.getName(899));
        // Set in advance so the test shows applyTime clears the flag instead of only leaving it
        // unset.
        equal.block_time_flag = true;
        dic.applyTime();
        assertTrue(always.block_time_flag);
        assertFalse(equal.block_time_flag);
        assertFalse(never.block_time_flag);
        assertFalse(dic.get(1).block_time_flag);
    }
}

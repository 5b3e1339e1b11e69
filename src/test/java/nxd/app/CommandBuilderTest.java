package nxd.app;

import static org.junit.jupiter.api.Assertions.*;

import nxd.common.Roots;
import org.junit.jupiter.api.Test;

class CommandBuilderTest {

    @Test
    void refreshAndSummaryReportChangeAndRoots() {
        CommandBuilder cb = CommandBuilder.getInstance();
        cb.ready = false;
        cb.refresh();
        // While not ready, refresh leaves only -dp.
        assertEquals("-dp", cb.summary(5));
        cb.ready = true;
        cb.users = "  alice   bob ";
        cb.password = "pw";
        cb.threads = 2;
        cb.solid = true;
        cb.showInfo = true;
        cb.refresh();
        // refresh trims the outer spaces but keeps the inner ones.
        assertEquals("alice   bob", cb.users);
        assertEquals("-ep -bs -bi ct:2 u:alice u:bob pb:pw fd:+5", cb.summary(5));
        // fd: is printed only when the value differs from the previous summary.
        assertEquals("-ep -bs -bi ct:2 u:alice u:bob pb:pw", cb.summary(5));
        Roots.get().add("root");
        // A new root adds rd:, and going from 5 to 3 prints fd:-2.
        assertEquals("-ep -bs -bi ct:2 u:alice u:bob pb:pw fd:-2 rd:root", cb.summary(3));
    }
}

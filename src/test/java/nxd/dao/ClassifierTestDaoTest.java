package nxd.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import nxd.data.ClassifiedData;

class ClassifierTestDaoTest {

    /**
     * The title has a line break, the description and script hold category words, and the body has
     * one paragraph.
     */
    static final String PAGE = "<html><head><title>Zq Widget\n Store</title>"
            + "<meta name=\"description\" content=\"Zqcasino bonus\"></head>"
            + "<body><script>var zqhidden = 1;</script><p>Buy the zqgizmo today!</p></body></html>";

    @Test
    void classify() throws Exception {
        // Port 0 picks a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String host = "127.0.0.1:" + server.getAddress().getPort();
        ClassifierRulesetDao rules = new ClassifierRulesetDao();
        // Category 8 scores 5 + 4 = 9 against 6 for category 2, because the script word is not
        // counted.
        rules.insert(ClassifierRulesetDaoTest.rule("T", "zq widget", 5, 8));
        rules.insert(ClassifierRulesetDaoTest.rule("X", "zqgizmo", 4, 8));
        rules.insert(ClassifierRulesetDaoTest.rule("D", "zqcasino", 6, 2));
        rules.insert(ClassifierRulesetDaoTest.rule("X", "zqhidden", 9, 2));

        ClassifiedData d = new ClassifierTestDao().test("http://" + host + "/some/page");
        server.stop(0);
        assertEquals(host, d.domain);
        // The line break and indent in the title collapse to a single space.
        assertEquals("Zq Widget Store", d.title);
        assertEquals("Zqcasino bonus", d.description);
        // Script content is left out of the body text, and the trailing punctuation is dropped.
        assertEquals("Buy the zqgizmo today", d.body_text);
        assertEquals("Shopping", d.category_name);
        // The reason lists only the winning category's matched keywords, joined by semicolons.
        assertEquals("zq widget;zqgizmo", d.reason);
        rules.add_kw("zq");
        Map<String, Integer> hits = rules.select_list().stream().collect(Collectors.toMap(r -> r.keyword, r -> r.hits));
        // Every matched rule gets a hit, including the losing category's; the script-only word
        // gets none.
        assertEquals(Map.of("zq widget", 1, "zqgizmo", 1, "zqcasino", 1, "zqhidden", 0), hits);

        // A URL that cannot be parsed gives an empty domain.
        assertEquals("", new ClassifierTestDao().test("http://bad host!/").domain);
        // Sent with no scheme after the server stopped; the connection error ends up in reason.
        ClassifiedData down = new ClassifierTestDao().test(host);
        assertTrue(down.reason.contains("ConnectException"), down.reason);
        assertEquals("", down.title);
    }
}

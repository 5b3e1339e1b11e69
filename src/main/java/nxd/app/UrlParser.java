package nxd.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.DbHelper;
import nxd.html.NxHtml;
import nxd.lib.Database;
import nxd.lib.Query;

/**
 * Fetches http://&lt;domain&gt; and classifies the page by the classifier_ruleset rules: each rule
 * whose keyword (a regular expression) is found in its target (T title, A domain, D description,
 * X text) adds its points to its category; the category with the most points wins, and its matched
 * keywords are the reason.
 */
public class UrlParser {

    private static final UrlParser instance = new UrlParser();
    private static final int MAX_BYTES = 1024 * 1024;
    private static final Pattern CHARSET = Pattern.compile("(?i)charset\\s*=\\s*[\"']?([\\w.:\\-]+)");
    private static final Pattern TITLE = Pattern.compile("(?is)<title[^>]*>(.*?)</title");
    private static final Pattern META = Pattern.compile("(?is)<meta\\s[^>]*>");
    private static final Pattern META_NAME = Pattern.compile("(?is)\\bname\\s*=\\s*[\"']?([\\w\\-]+)");
    private static final Pattern META_CONTENT = Pattern.compile("(?is)\\bcontent\\s*=\\s*([\"'])(.*?)\\1");
    private static final Pattern BODY = Pattern.compile("(?i)<body");

    public static UrlParser getInstance() {
        return instance;
    }

    public NxHtml parse(String domain) {
        NxHtml html = new NxHtml(domain);
        try (Database db = DbHelper.getInstance().getDbConfig()) {
            if (fetch(db, html)) {
                classify(db, html);
            }
        }
        html.parse();
        return html;
    }

    // Reads the page with the classifier_setup timeouts; a failure becomes the page's error.
    private boolean fetch(Database db, NxHtml html) {
        int connTimeout = 5;
        int readTimeout = 5;
        try (Query q = db.query("select http_conn_timeout, http_read_timeout from classifier_setup")) {
            if (q != null) {
                connTimeout = q.getInt("http_conn_timeout");
                readTimeout = q.getInt("http_read_timeout");
            }
        }

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(html.baseUrl).openConnection();
            conn.setConnectTimeout(1000 * connTimeout);
            conn.setReadTimeout(1000 * readTimeout);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            byte[] bytes;
            try (InputStream in = conn.getInputStream()) {
                bytes = in.readNBytes(MAX_BYTES);
            } finally {
                conn.disconnect();
            }
            html.lastUrl = conn.getURL().toString();
            if (!html.lastUrl.equals(html.baseUrl)) {
                html.redirectUrl = html.lastUrl;
            }
            html.charset = charset(conn.getContentType(), bytes);
            fill(html, new String(bytes, html.charset));
            return true;
        } catch (Exception e) {
            html.setErrStr(e.toString());
            return false;
        }
    }

    // The charset of the Content-Type header, else of the page's meta tag, else UTF-8.
    private String charset(String contentType, byte[] bytes) {
        Matcher m = CHARSET.matcher(contentType == null ? "" : contentType);
        if (!m.find()) {
            m = CHARSET.matcher(new String(bytes, 0, Math.min(bytes.length, 4096), Charset.forName("ISO-8859-1")));
            if (!m.find()) return "UTF-8";
        }
        return Charset.isSupported(m.group(1)) ? m.group(1) : "UTF-8";
    }

    private void fill(NxHtml html, String page) {
        Matcher m = TITLE.matcher(page);
        if (m.find()) html.title = m.group(1);

        m = META.matcher(page);
        while (m.find()) {
            Matcher name = META_NAME.matcher(m.group());
            Matcher content = META_CONTENT.matcher(m.group());
            if (!name.find() || !content.find()) continue;
            if (name.group(1).equalsIgnoreCase("description")) html.description = content.group(2);
            if (name.group(1).equalsIgnoreCase("keywords")) html.keywords = content.group(2);
        }

        // The text is fed tag by tag, so script and style blocks are left out.
        m = BODY.matcher(page);
        String body = m.find() ? page.substring(m.start()) : page;
        for (String piece : body.split("(?=<)")) {
            html.appendText(piece);
        }
        html.extractText();
    }

    private record Rule(int id, String target, String keyword, int points, int categoryId) {}

    private void classify(Database db, NxHtml html) {
        List<Rule> rules = new ArrayList<>();
        int maxCategory = 0;
        try (Query q = db.executeQuery("select id, target, keyword, points, category_id from classifier_ruleset")) {
            while (q.next()) {
                rules.add(new Rule(q.getInt("id"), q.getString("target"), q.getString("keyword"),
                        q.getInt("points"), q.getInt("category_id")));
                maxCategory = Math.max(maxCategory, q.getInt("category_id"));
            }
        }

        Tally tally = new Tally(maxCategory);
        for (Rule rule : rules) {
            String subject = subject(html, rule.target());
            try {
                if (subject.isEmpty() || !Pattern.compile(rule.keyword(), Pattern.CASE_INSENSITIVE).matcher(subject).find()) continue;
            } catch (Exception e) {
                continue;
            }
            tally.add(rule.categoryId(), rule.points(), rule.keyword());
            db.update("update classifier_ruleset set hits = hits + 1 where id = ?", rule.id());
        }

        Item top = tally.max();
        html.setCategoryId(top.total > 0 ? top.index : 0);
        if (top.total > 0) html.setReason(top.joinedNames());
    }

    private String subject(NxHtml html, String target) {
        switch (target) {
            case "T": return html.title;
            case "A": return html.domain;
            case "D": return html.description;
            case "X": return html.bodyText;
            default: return "";
        }
    }
}

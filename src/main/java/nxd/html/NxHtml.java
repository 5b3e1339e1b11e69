/*
 * Gathers a domain's page metadata and visible text and normalizes them for storage. Text
 * fragments go through appendText, which skips script and style regions and collects the rest in a
 * shared buffer. extractText then turns that buffer into bodyText by removing tags and ASCII
 * non-letters. parse cleans and truncates the metadata fields, and getReason returns a recorded
 * error string in place of the plain reason.
 */
package nxd.html;

import app.Settings;
import nxd.jahas.JahasCategory;
import database.lib.Strings;

public class NxHtml {

    public String domain = "";
    public String baseUrl = "";
    public String redirectUrl = "";
    public String lastUrl = "";
    public String charset = "";
    public String title = "";
    public String description = "";
    public String keywords = "";
    public boolean errFlag = false;
    public String errStr = "";
    private String reason = "";
    public String categoryName = "";
    public int categoryId = 0;
    public boolean hasErrStr = false;
    public String bodyText = "";
    private StringBuilder buffer = null;
    private boolean inScript = false;
    private final int MAX_TEXT = 2000;

    public NxHtml(String domain) {
        this.domain = domain;
        // The scheme is fixed to http, whatever the domain.
        this.baseUrl = "http://" + this.domain;
        this.buffer = new StringBuilder();
    }

    private String _clean(String str) {
        // Whitespace, newlines included, is collapsed first, so ".*" reaches the end of the text
        // and everything from the first "<script" is dropped. Example: "A\n<script>x" becomes "A
        // <script>x", then "A ", then "A".
        return str.replaceAll("\\s+", " ").replaceFirst("<script.*$", "").replaceAll("[<>\"']", " ").trim();
    }

    // Cleans and truncates the collected fields to their maximum lengths.
    public void parse() {
        domain = Strings.truncate(domain, 256);
        lastUrl = Strings.truncate(lastUrl, 1024);
        charset = Strings.truncate(charset, 64);
        title = _clean(title);
        title = Strings.truncate(title, 128);
        description = _clean(description);
        description = Strings.truncate(description, 256);
        errStr = Strings.truncate(errStr, 1024);
        reason = Strings.truncate(reason, 2048);
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setCategoryId(int id) {
        categoryId = id;
        categoryName = JahasCategory.getName(id);
        // An unknown id keeps the id but takes the default category name from settings.
        if (Strings.isEmpty(categoryName)) {
            categoryName = Settings.getInstance().getDefaultCategoryName();
        }
    }

    public void setErrStr(String errStr) {
        this.errStr = errStr;
        errFlag = true;
        hasErrStr = true;
    }

    public String getReason() {
        // setErrStr("") still sets errFlag, but the plain reason is returned because errStr is
        // empty.
        if (errFlag && Strings.isNotEmpty(errStr)) {
            return errStr;
        } else { 
            return reason;
        }
    }

    public void appendText(String text) {
        // The closing check runs first, so a fragment holding a closing tag is dropped whole and
        // always ends the skipped region, even if it also opens one.
        if (text.contains("</script>") || text.contains("</style>")) {
            inScript = false;
            return;
        }
        if (text.contains("<script") || text.contains("<style")) {
            inScript = true;
        }
        if (inScript) {
            return;
        }
        // A single space separates fragments so words from adjacent fragments do not merge.
        if (buffer.length() > 0) {
            buffer.append(' ');
        }
        // Named entities such as "&amp;" become spaces; "&#39;" is kept because '#' is not a word
        // character.
        String s = text.replaceAll("&\\w+;", " ");
        buffer.append(s);
    }

    // True for printable ASCII characters that are not letters.
    private boolean isAsciiNonLetter(char chr) {
        // Whitespace and control characters at or below 0x20 are kept, so word breaks survive;
        // digits and punctuation are removed. Characters at or above 0x80 are kept.
        if (chr > 0x0020 && chr < 'A') {
            return true;
        }
        if (chr > 'Z' && chr < 'a') {
            return true;
        }
        if (chr > 'z' && chr < 0x0080) {
            return true;
        }
        return false;
    }

    // Builds the body text from the buffer, skipping tags and non-letter ASCII characters.
    public void extractText() {
        StringBuilder body = new StringBuilder();
        boolean inTag = false;
        char c;
        
        for (int i = 0; i < buffer.length(); i++) {
            c = buffer.charAt(i);
            // '>' ends a tag and is never copied, even when no tag is open.
            if (c == '>') {
                inTag = false;
                continue;
            }
            if (c == '<') {
                inTag = true;
            }
            if (inTag) {
                continue;
            }
            if (! isAsciiNonLetter(c)) {
                body.append(c);
            }
        }
        bodyText = body.toString();
        // Collapsing closes the gaps left by removed characters before the text is capped at
        // MAX_TEXT characters.
        bodyText = bodyText.replaceAll("\\s+", " ").trim();
        bodyText = Strings.truncate(bodyText, MAX_TEXT);
    }

    @Override
    public String toString() {
        return "NxHtml{" +
                "domain=" + domain +
                ", redi_url=" + redirectUrl +
                ", last_url=" + lastUrl +
                ", charset=" + charset +
                ", title=" + title +
                ", description=" + description +
                ", err_flag=" + errFlag +
                ", err_str=" + errStr +
                ", reason=" + reason +
                ", category_name=" + categoryName +
                ", category_id=" + categoryId +
                ", body_text=" + bodyText +
                '}';
    }
}

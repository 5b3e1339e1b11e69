/*
 * Defines integer codes for why a request was blocked or flagged, and describe turns a code into a
 * short display label. Codes 1 to 23 are the plain reasons, 100 to 105 carry the RESPONSE_ prefix
 * and labels ending in "on response", and 121 to 124 cover application, proxy, license and master
 * conditions, with 99 for an unknown reason. Any value without a matching case in describe,
 * whether undefined or defined but unlisted, falls through to the label Unknown.
 */
package nxd;

public class BlockReason {
    public static final int NONE = 0;
    public static final int BLOCKED_BY_ADMIN = 1;
    public static final int BLOCK_ALL = 2;
    public static final int BLOCKED_BY_CATEGORY = 3;
    public static final int UNCLASSIFIED = 4;
    public static final int ANONYMOUS_USER = 5;
    public static final int LOGIN_REDIRECTION = 6;
    public static final int QUOTA_PASS = 7;
    public static final int QUOTA_BLOCK= 8;
    public static final int PHISHING_SITE = 9;
    public static final int DOMAIN_TOO_LONG = 10;
    public static final int EXPIRED_USER = 11;
    public static final int COVERT_CHANNEL = 12;
    public static final int MAILER_WORM = 13;
    public static final int NOT_A_RECORD = 14;
    public static final int BLOCKED_BY_ADMIN_ALT = 15;
    public static final int BANDWIDTH_LIMIT_EXCEEDED = 16;
    public static final int TOO_MANY_USERS_LICENSE= 17;
    /**
     * Values 18 and 20 are skipped, so describe maps them to Unknown like any other undefined
     * code.
     */
    public static final int ADWARE = 19;
    public static final int SAFE_SEARCH = 21;
    public static final int TOO_MANY_REQUESTS_LICENSE = 22;
    public static final int BLOCK_TIME = 23;

    /**
     * RESPONSE_NONE has no case in describe, so describe(100) returns Unknown rather than the
     * empty string that NONE gives.
     */
    public static final int RESPONSE_NONE = 100;

    public static final int RESPONSE_COVERT_CHANNEL = 101;
    public static final int RESPONSE_MAILER_WORM = 102;
    public static final int RESPONSE_FAST_FLUX = 103;
    public static final int RESPONSE_DNS_REBINDING = 104;
    public static final int RESPONSE_NOT_A_RECORD = 105;

    public static final int BLOCKED_APPLICATION = 121;
    public static final int BLOCKED_BY_PROXY = 122;
    public static final int INVALID_LICENSE = 123;
    public static final int MASTER_DOWN = 124;
    /**
     * UNKNOWN_REASON shares the default branch in describe, so it and every unlisted code produce
     * the same label.
     */
    public static final int UNKNOWN_REASON = 99;

    /**
     * Picks the label with a switch over the constants above, so every case value must stay a
     * distinct compile-time constant or the switch stops compiling; for example describe(3)
     * returns "Blocked by category" and describe(-1) returns "Unknown".
     */
    public static String describe(int reason) {
        String text;
        switch (reason) {
            case NONE:
                text = "";
                break;
            case BLOCKED_BY_ADMIN:
                text = "Blocked by admin";
                break;
            case BLOCK_ALL:
                text = "Block all";
                break;
            case BLOCKED_BY_CATEGORY:
                text = "Blocked by category";
                break;
            case UNCLASSIFIED:
                text = "Unclassified";
                break;
            case ANONYMOUS_USER:
                text = "Anonymous user";
                break;
            case LOGIN_REDIRECTION:
                text = "Login redirection";
                break;
            case QUOTA_PASS:
                text = "Quota pass";
                break;
            case QUOTA_BLOCK:
                text = "Quota block";
                break;
            case PHISHING_SITE:
                text = "Phishing site";
                break;
            case DOMAIN_TOO_LONG:
                text = "Domain too long";
                break;
            case EXPIRED_USER:
                text = "Expired user";
                break;
            case COVERT_CHANNEL:
                text = "Covert channel";
                break;
            case MAILER_WORM:
                text = "Mailer worm";
                break;
            case NOT_A_RECORD:
                text = "Not A-record";
                break;
            case BANDWIDTH_LIMIT_EXCEEDED:
                text = "Bandwidth limit exceeded";
                break;
            case ADWARE:
                text = "Adware";
                break;
            case SAFE_SEARCH:
                text = "Safe-search";
                break;
            // BLOCKED_BY_ADMIN_ALT (15) gets the same label as BLOCKED_BY_ADMIN (1), so the label
            // alone cannot tell the two codes apart.
            case BLOCKED_BY_ADMIN_ALT:
                text = "Blocked by admin";
                break;
            case TOO_MANY_USERS_LICENSE:
                text = "Too many user for the license";
                break;
            case TOO_MANY_REQUESTS_LICENSE:
                text = "Too many request for the license";
                break;
            case BLOCK_TIME:
                text = "Block time";
                break;
            case RESPONSE_COVERT_CHANNEL:
                text = "Covert channel on response";
                break;
            case RESPONSE_MAILER_WORM:
                text = "Mailer worm on response";
                break;
            case RESPONSE_FAST_FLUX:
                text = "Fast-flux on response";
                break;
            case RESPONSE_DNS_REBINDING:
                text = "DNS rebinding on response";
                break;
            case RESPONSE_NOT_A_RECORD:
                text = "Not A-record on response";
                break;
            case BLOCKED_APPLICATION:
                text = "Blocked application";
                break;
            case BLOCKED_BY_PROXY:
                text = "Blocked by proxy";
                break;
            case INVALID_LICENSE:
                text = "Invalid license";
                break;
            case MASTER_DOWN:
                text = "Master down";
                break;
            case UNKNOWN_REASON:
            default:
                text = "Unknown";
                break;

        }
        // Every branch, including default, assigns a string literal to text, so the result is
        // never null.
        return text;
    }
}

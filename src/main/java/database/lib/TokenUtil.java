package database.lib;

import java.security.SecureRandom;

import nxd.lib.Database;

/**
 * Makes login tokens for users.
 */
public class TokenUtil {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    // Letters and digits, not already in user.token.
    public static String gen_token(Database db, int length) {
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < length; i++) {
                sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
            }
            String token = sb.toString();
            if (db.queryInt("select count(*) from user where token = ?", token) == 0) {
                return token;
            }
        }
    }
}

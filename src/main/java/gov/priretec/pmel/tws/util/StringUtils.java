package gov.priretec.pmel.tws.util;

import java.security.SecureRandom;

/**
 * String helpers shared by the TWS types, configuration, command line and client code.
 */
public class StringUtils {

    private static final String ALPHA_NUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /**
     * Shared by all callers; SecureRandom is safe for concurrent use.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * @return true when the string is null or has no characters.
     */
    public static boolean emptyOrNull(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * @return a string of the given length drawn from letters and digits, as used for multipart boundaries.
     */
    public static String generateRandomAlphaNumeric(int length) {
        StringBuilder b = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each of the 62 characters is equally likely. A length of 0 gives an empty string,
            // and a negative length throws.
            b.append(ALPHA_NUMERIC.charAt(random.nextInt(ALPHA_NUMERIC.length())));
        }
        return b.toString();
    }
}

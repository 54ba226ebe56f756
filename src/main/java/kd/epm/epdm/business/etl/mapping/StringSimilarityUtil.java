package kd.epm.epdm.business.etl.mapping;

import java.util.Locale;

/**
 * How alike two names are, from 0 (nothing in common) to 1 (the same): twice the length of their
 * longest common subsequence over their lengths together ("amount" and "amount_x": 12 / 14).
 */
public class StringSimilarityUtil {

    /** The algorithm that compares names without regard to case; any other compares them as they are. */
    public static final String IG_CASE_LCS = "IgCaseLongestCommonSubsquence";

    public static double calculateSimilarity(String algorithm, String a, String b) {
        if (a == null || b == null || a.isEmpty() && b.isEmpty()) {
            return 0;
        }
        if (IG_CASE_LCS.equals(algorithm)) {
            a = a.toLowerCase(Locale.ROOT);
            b = b.toLowerCase(Locale.ROOT);
        }
        int[][] lengths = new int[a.length() + 1][b.length() + 1];
        for (int i = 1; i <= a.length(); i++) {
            for (int j = 1; j <= b.length(); j++) {
                lengths[i][j] = a.charAt(i - 1) == b.charAt(j - 1) ? lengths[i - 1][j - 1] + 1 : Math.max(lengths[i - 1][j], lengths[i][j - 1]);
            }
        }
        return 2.0 * lengths[a.length()][b.length()] / (a.length() + b.length());
    }
}

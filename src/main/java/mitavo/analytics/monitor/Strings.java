package mitavo.analytics.monitor;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

class Strings {

    /**
     * Null becomes an empty string.
     */
    static String truncate(String s, int maxLength) {
        if (s == null) {
            s = "";
        } else if (s.length() > maxLength) {
            s = s.substring(0, maxLength);
        }
        return s;
    }

    static String formatDateTime(Calendar c) {
        return dateCellFormat.format(c.getTime());
    }

    static String formatDate(Date d) {
        return dateFormat.format(d);
    }

    /**
     * Items whose formatter throws are skipped. Separators appear only between items that were
     * written.
     */
    static String join(EndpointTiming[] timings, String separator, Formatter<EndpointTiming, String> formatter) {

        StringBuilder sb = new StringBuilder();

        for (final EndpointTiming stat : timings) {

            try {
                String item = formatter.format(stat);
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(item);
            } catch (Throwable t) {
            }
        }

        return sb.toString();
    }
    private static final SimpleDateFormat dateCellFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

    static boolean isNullOrEmpty(String value) {
        return value == null || value.equals("");
    }

    /**
     * delim is a regular expression, and trailing empty parts are dropped.
     */
    static final String[] split(String value, String delim) {
        return value.split(delim);
    }

    /**
     * Removes characters 0–31 except tab, CR and LF. Null or empty input is returned unchanged.
     */
    static String stripControlChars(String value) {

        String res = value;

        if (!isNullOrEmpty(value)) {

            StringBuilder sb = new StringBuilder();
            for (char c : value.toCharArray()) {

                // accept all printable characters and some control chars
                if (c >= 0 && c < 32) {

                    switch (c) {
                        case '\t':
                        case '\r':
                        case '\n':
                            break;
                        default:
                            continue;
                    }
                }
                sb.append(c);
            }
            res = sb.toString();
        }
        return res;
    }

    /**
     * Returns an abbreviated version of the string passed. It keeps the
     * start and end of the string and puts "..." between them.
     *
     * @param str the string to abbreviate
     * @param len the length above which the string is shortened
     * @return an empty string if str is empty or len is 1 or less, otherwise
     * the original string if len is bigger or equal to the length of the string
     */
    public static String abbreviate(String str, int len) {

        String value;
        if (isNullOrEmpty(str) || len <= 1) {
            value = "";
        } else {

            value = str;
            // Keeps len / 2 characters from each end: "abcdefghij" with len 5 gives "ab...ij". The
            // result can be longer than len, and an odd len loses one character.
            if (len < str.length()) {
                int after = len / 2;
                int before = after;
                value = str.substring(0, before) + "..." + str.substring(str.length() - after);
            }

        }
        return value;
    }
    private static final char[] base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    private static final int[] base64Lookup = new int[256];
    private static final char[] invalidFileChars = "\\/:*?\"<>|".toCharArray();

    static {

        // Fill in mapping from character code to 6-bit nibbles equivalent
        Arrays.fill(base64Lookup, -1);

        int alphabetSize = base64Alphabet.length;
        for (int i = 0; i < alphabetSize; ++i) {
            base64Lookup[base64Alphabet[i]] = i;
        }

        // Account for '=' padding
        base64Lookup['='] = 0;
    }
}

/*
 * Parsers that never throw. parseVersion falls back to version 0.0.0 on null, empty or unparseable
 * input. parseIntInto and parseLongInto store the result in out[0], write 0 on any failure, and
 * return whether parsing succeeded.
 */
package mitavo.analytics.monitor;

class VersionParser {
    static Version parseVersion(String input) {
        Version v;
        if (Strings.isNullOrEmpty(input)) {
            v = new Version(0, 0, 0);
        } else {
            try {
                v = new Version(input);
            } catch (Exception ex) {
                v = new Version(0, 0, 0);
            }
        }
        return v;
    }

    /**
     * Because only digit strings pass, "-5" and "+5" give false and 0. "99999999999" passes
     * isDigits but overflows int, so the caught exception also gives false and 0.
     */
    static boolean parseIntInto(String input, int[] out) {
        boolean ok;
        if (Strings.isNullOrEmpty(input)) {
            out[0] = 0;
            ok = false;
        } else if (!VersionParser.isDigits(input)) {
            out[0] = 0;
            ok = false;
        } else {
            try {
                int i = Integer.parseInt(input);
                out[0] = i;
                ok = true;
            } catch (Exception ex) {
                out[0] = 0;
                ok = false;
            }
        }
        return ok;
    }

    static boolean parseLongInto(String input, long[] out) {
        boolean ok;
        if (Strings.isNullOrEmpty(input)) {
            out[0] = 0;
            ok = false;
        } else if (!VersionParser.isDigits(input)) {
            out[0] = 0;
            ok = false;
        } else {
            try {
                long i = Long.parseLong(input);
                out[0] = i;
                ok = true;
            } catch (Exception ex) {
                out[0] = 0;
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Returns true for an empty string, since the loop never runs; the parsers reject empty input
     * before calling this. Character.isDigit also accepts non-ASCII decimal digits, which
     * Integer.parseInt and Long.parseLong accept as well.
     */
    static boolean isDigits(String input) {
        boolean ok;
        if (null == input) {
            ok = false;
        } else {
            int length = input.length();
            int i = 0;
            ok = true;
            while (i < length) {
                char c = input.charAt(i);
                if (!Character.isDigit(c)) {
                    ok = false;
                    break;
                }
                i += 1;
            }
        }
        return ok;
    }
}

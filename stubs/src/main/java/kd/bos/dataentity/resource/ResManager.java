// Stand-in for the host platform: localized texts. Returns the given text; arguments, when given,
// fill "{0}".."{n}" placeholders, or "%s"-style ones through String.format.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String bundle, Object... args) {
        return format(text, args);
    }

    /** Fills {0}..{n}, else %-placeholders; the text as is without arguments. */
    public static String format(String text, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        if (text.contains("{0}")) {
            String s = text;
            for (int i = 0; i < args.length; i++) {
                s = s.replace("{" + i + "}", String.valueOf(args[i]));
            }
            return s;
        }
        try {
            return String.format(text, args);
        } catch (java.util.IllegalFormatException e) {
            return text;
        }
    }
}

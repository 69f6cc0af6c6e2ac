package text;

/**
 * StringBuilder starts and suffix joins used when building texts piece by piece.
 */
public final class StringUtil {

    /**
     * A builder that starts with the given text.
     */
    public static StringBuilder newBuilder(String text) {
        // A null text throws NullPointerException here; nullToEmpty accepts null.
        return new StringBuilder(text);
    }

    /**
     * A builder that starts with the given text, or empty when the text is null.
     */
    public static StringBuilder nullToEmpty(String text) {
        // null gives an empty builder, not one holding "null".
        return new StringBuilder(text == null ? "" : text);
    }

    /**
     * The text followed by the suffix, e.g. "run_point1" and "_must" give "run_point1_must".
     */
    public static String appendSuffix(String text, String suffix) {
        // A null text or suffix is joined as "null".
        return text + suffix;
    }
}

package format;

/**
 * String joins for file paths, drawable names and comma lists.
 */
public final class FormatUtil {

    /**
     * Appends a and b to the builder and returns the whole text.
     */
    public static String join(StringBuilder builder, String a, String b) {
        // The builder keeps the appended text and also holds the result after the call. A builder
        // holding "dir/" with "run" and ".txt" gives "dir/run.txt".
        builder.append(a);
        builder.append(b);
        return builder.toString();
    }

    /**
     * The name followed by the number, e.g. 2 and "run_point" give "run_point2".
     */
    public static String indexedName(int index, String name) {
        return name + index;
    }

    /**
     * Same as indexedName.
     */
    public static String numbered(int index, String name) {
        return indexedName(index, name);
    }
}

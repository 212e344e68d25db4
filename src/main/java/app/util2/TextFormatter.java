/*
 * Provides two string helpers on a shared instance: mapping a code to a name through parallel
 * arrays, and joining values with commas into a builder the caller supplies.
 */
package app.util2;

public class TextFormatter {
    private static final TextFormatter INSTANCE = new TextFormatter();
    private final Separators separators = Separators.getInstance();

    public static TextFormatter getInstance() {
        return INSTANCE;
    }


    /**
     * Returns the name at the index of the first matching value, so names must be at least as long
     * as values; no match gives the decimal string, e.g. 7 gives "7".
     */
    public String mapValueToName(int[] values, String[] names, int value) {

        int i = 0;
        for (int item : values) {
            if (value ==  item)
                return names[i];
           i++;
        }

        return Integer.toString(value); // if could not map int, return so instead
    }

    public String joinWithCommas(Object[] array, StringBuilder builder) {

        // Clears the caller's builder first; every element, including the last, is followed by a
        // comma, so {1, 2} gives "1,2," and an empty array gives "".
        builder.delete(0, builder.length());

        for (Object obj : array)
            builder.append(obj).append(",");

        return builder.toString();
    }

}

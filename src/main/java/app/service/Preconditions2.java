package app.service;

/**
 * Simple static precondition checks on parameters and state.
 */
public abstract class Preconditions2
{
    /**
     * Validates that the value is true.
     *
     * @param value the value to validate
     * @param errorMessage the object to use as an error message. Warning: it will be a "string-ized" version
     */
    public static void checkArgument(boolean value, Object errorMessage)
    {
        // The message is only turned into a string on failure; a null message gives the text
        // "null".
        if (!value)
            throw new IllegalArgumentException(String.valueOf(errorMessage));
    }

    /**
     * Validates that the value is non-{@code null}.
     *
     * @param value the value to validate
     * @param errorMessage the object to use as an error message. Warning: it will be a "string-ized" version
     *
     * @return the non-null value
     */
    public static Object checkNotNull(Object value, Object errorMessage)
    {
        // Returning the value lets callers check and assign in one expression.
        if (value == null)
            throw new NullPointerException(String.valueOf(errorMessage));
        else
            return value;
    }

    /**
     * Validates the current state of the system compared to a given desired state.
     *
     * @param stateValid the value that represents whether the state is correct
     * @param errorMessage the object to use as an error message. Warning: it will be a "string-ized" version
     */
    public static void checkState(boolean stateValid, Object errorMessage)
    {
        if (!stateValid)
            throw new IllegalStateException(String.valueOf(errorMessage));
    }

    /**
     * Returns {@code true} if {@code a} and {@code b} are equal using {@link Object#equals(Object)}.
     */
    public static boolean equal(Object a, Object b)
    {
        // Two nulls count as equal, a null never equals a non-null value, and a.equals is only
        // called when a is non-null.
        return (a == null) ? (b == null) : a.equals(b);
    }
}

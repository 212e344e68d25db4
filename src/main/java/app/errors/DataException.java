package app.errors;

/**
 * A {@code DataException} is a concrete {@link BaseDataException}.
 */
public class DataException extends BaseDataException
{
    /**
     * Creates the exception with a null cause.
     */
    public DataException(String message)
    {
        this(message, null);
    }

    public DataException(String message, Throwable e)
    {
        super(message, e);
    }

}

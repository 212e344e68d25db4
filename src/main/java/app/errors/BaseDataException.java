package app.errors;

/**
 * A {@code BaseDataException} is a type of RuntimeException used as base exception for DataExceptions.
 */
public abstract class BaseDataException extends RuntimeException
{
    /**
     * Unchecked, so callers need not declare it. The cause may be null.
     */
    public BaseDataException(String message, Throwable e)
    {
        super(message, e);
    }
}

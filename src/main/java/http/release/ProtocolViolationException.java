package http.release;

import java.io.IOException;

/**
 * Signals a HTTP protocol violation.
 */
public class ProtocolViolationException extends IOException
{
    /**
     * Checked, since it extends IOException. Catching IOException also catches it.
     */
    public ProtocolViolationException(String message)
    {
        super(message);
    }


}

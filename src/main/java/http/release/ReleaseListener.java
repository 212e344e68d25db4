package http.release;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface for notification of EOF, close or abort of a wrapped input stream.
 */
public interface ReleaseListener
{

    /**
     * Return true to have ConnectionInputStream close the stream itself.
     */
    boolean onEofReached(InputStream inStream) throws IOException;

    boolean onStreamClosed(InputStream inStream) throws IOException;

    boolean onStreamAborted(InputStream inStream);

}

/*
 * Wraps an input stream and passes its end-of-life events to an optional ReleaseListener. Reading
 * -1 triggers onEofReached, close() triggers onStreamClosed, and abortConnection() or any
 * IOException from the wrapped stream triggers onStreamAborted. Each hook closes the wrapped
 * stream itself only when there is no listener or the listener returns true, and in every case the
 * wrapped reference is cleared so that only one release path ever runs. The closed flag, set by
 * close or abort, makes later reads throw, while a wrapped stream already released at EOF makes
 * reads return -1 and available() return 0.
 */
package http.release;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream wrapper that notifies a {@link ReleaseListener} when the wrapped
 * stream reaches EOF, is closed or is aborted.
 */
public class ConnectionInputStream extends InputStream implements ConnectionReleaseTrigger
{
    protected InputStream wrapped;

    private boolean closed;

    @Override
    public int read() throws IOException
    {
        int result = -1;
        // checkNotClosed throws once the stream is closed or aborted, and returns false after an
        // EOF release, so this returns -1 without touching the released stream.
        if (this.checkNotClosed() == true)
        {
            try
            {
                result = this.wrapped.read();
                this.closeOnEof(result);
            }
            catch (final IOException ex)
            {
                // A failed read is handled as an abort, so the listener can discard the connection
                // before the original exception is rethrown.
                this.closeWrappedStream();
                throw ex;
            }
        }
        return result;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException
    {
        int l = -1;
        if (this.checkNotClosed() == true)
        {
            try
            {
                l = this.wrapped.read(b, off, len);
                this.closeOnEof(l);
            }
            catch (final IOException ex)
            {
                this.closeWrappedStream();
                throw ex;
            }
        }
        return l;
    }

    @Override
    public int read(final byte[] b) throws IOException
    {
        // Delegates so that EOF and abort handling lives in the three-argument read only.
        return this.read(b, 0, b.length);
    }

    public ConnectionInputStream(final InputStream wrappedStream, final ReleaseListener releaseTrigger)
    {
        super();
        k5.a_2.h(wrappedStream, "Wrapped stream");
        this.wrapped = wrappedStream;
        this.closed = false;
        // The listener may be null; each hook then simply closes the wrapped stream.
        this.releaseTrigger = releaseTrigger;
    }

    protected void closeWrappedStream()
    {
        InputStream ws = null;
        if ( (ws = this.wrapped) != null)
        {
            try
            {
                // there may be some cleanup required, such as
                // closing the underlying connection
                if (this.releaseTrigger == null || this.releaseTrigger.onStreamAborted(ws) == true)
                {
                    ws.close();
                }
            }
            catch (final IOException ex)
            {
                // propagated unchecked, as the abort paths declare no checked exceptions
                throw sneakyThrow(ex);
            }
            finally
            {
                // Cleared even when close or the listener fails, so the abort runs at most once
                // and later reads see a released stream.
                this.wrapped = null;
            }
        }
    }

    @Override
    public int available() throws IOException
    {
        // available() reports a byte count and has no EOF sentinel, so a released stream reports
        // zero bytes.
        int avail = 0; // not -1
        if (this.checkNotClosed() == true)
        {
            try
            {
                avail = this.wrapped.available();
            }
            catch (final IOException ex)
            {
                this.closeWrappedStream();
                throw ex;
            }
        }
        return avail;
    }

    @Override
    public void close() throws IOException
    {
        // Marked first, so later reads fail even if closeWrappedOnClose throws.
        this.closed = true;

        this.closeWrappedOnClose();
    }

    @Override
    public void releaseConnection()
    {
        try
        {
            this.close();
        }
        catch (final IOException ex)
        {
            // close() declares IOException but releaseConnection does not, so the exception is
            // rethrown unchecked.
            throw sneakyThrow(ex);
        }
    }

    @Override
    public void abortConnection()
    {
        // Setting closed makes reads after an abort throw rather than quietly return -1.
        this.closed = true;

        // abort rather than a graceful close
        this.closeWrappedStream();
    }

    /**
     * Closes the wrapped stream unless the release listener handles it.
     *
     * @throws IOException
     */
    protected void closeWrappedOnClose() throws IOException
    {
        InputStream ws = null;

        if ( (ws = this.wrapped) != null)
        {
            try
            {
                if (this.releaseTrigger == null || this.releaseTrigger.onStreamClosed(ws) == true)
                {
                    ws.close();
                }
            }
            finally
            {
                this.wrapped = null;
            }
        }
    }

    protected void closeOnEof(final int eof) throws IOException
    {
        InputStream ws = null;

        if ( (ws = this.wrapped) != null)
        {
            // Trigger release conditions on EOF
            if (eof < 0)
            {
                try
                {
                    // A true result from the listener makes this method close the wrapped stream
                    // itself; false leaves the closing to the listener.
                    if (this.releaseTrigger == null || this.releaseTrigger.onEofReached(ws) == true)
                    {
                        ws.close();
                    }
                }
                finally
                {
                    this.wrapped = null;
                }
            }
        }
    }

    protected boolean checkNotClosed() throws IOException
    {
        if (this.closed == true)
        {
            final IOException iox = new IOException("Attempted read on closed stream.");
            throw iox;
        }
        // False after an EOF or abort release; callers then skip the wrapped stream and return
        // their empty values.
        return this.wrapped != null;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
    {
        // The cast to T is erased, so the checked exception escapes undeclared; the return type
        // exists only so that callers can write throw.
        throw (T) thrown;
    }

    private final ReleaseListener releaseTrigger;

}

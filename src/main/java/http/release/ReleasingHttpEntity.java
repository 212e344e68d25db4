/*
 * Wraps an entity so that its content stream is a ConnectionInputStream that reports back here.
 * Whether the content ends by EOF, close or writeTo, the held ManagedConnection is shut down when
 * reuseConnection is true and marked reusable otherwise, and is then released and dropped. An
 * abort is passed straight to the connection. Because connection is nulled after release, every
 * later callback finds nothing to do.
 */
package http.release;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

/**
 * A wrapping entity that hands its managed connection back once the content
 * has been consumed, closed or aborted.
 */
public class ReleasingHttpEntity extends org.apache.http.entity.e_2 implements ConnectionReleaseTrigger, ReleaseListener
{
    protected ManagedConnection connection;
    protected final boolean reuseConnection;

    public ReleasingHttpEntity(F4.j_2 entity, ManagedConnection connection, boolean reuseConnection)
    {
        super(entity);
        k5.a_2.h(connection, "Connection");
        this.reuseConnection = reuseConnection;
        this.connection = connection;
    }

    private void releaseConnection2() throws IOException
    {
        if (this.connection == null)
        {
            return;
        }
        try
        {
            if (this.reuseConnection)
            {
                k5.d_2.a(this.a);
                this.connection.shutdownConnection();
            }
            else
            {
                this.connection.markReusable();
            }
        }
        finally
        {
            // In finally, so the connection is released and nulled even when shutdown fails.
            this.releaseQuietly();
        }
    }

    @Override
    public boolean onEofReached(final InputStream inStream) throws IOException
    {
        try
        {
            if (this.connection != null)
            {
                if (this.reuseConnection)
                {
                    inStream.close();
                    this.connection.shutdownConnection();
                }
                else
                {
                    this.connection.markReusable();
                }
            }
        }
        finally
        {
            this.releaseQuietly();
        }
        // False tells ConnectionInputStream not to close the wrapped stream itself, because this
        // method has already dealt with it.
        return false;
    }

    @Override
    public boolean onStreamClosed(final InputStream inStream) throws IOException
    {
        try
        {
            if (this.connection != null)
            {
                if (this.reuseConnection)
                {
                    // Read before closing so that a SocketException can be judged: it is rethrown
                    // only if the connection was open when this close began, and is ignored
                    // otherwise.
                    final boolean open = this.connection.isOpen();
                    try
                    {
                        inStream.close();
                        this.connection.shutdownConnection();
                    }
                    catch (final SocketException ex)
                    {
                        if (open)
                        {
                            throw ex;
                        }
                        // else ignore as the connection was already closed
                    }
                }
                else
                {
                    this.connection.markReusable();
                }
            }
        }
        finally
        {
            this.releaseQuietly();
        }
        return false;
    }

    @Override
    public boolean onStreamAborted(InputStream inStream)
    {
        if (connection != null)
        {
            // The connection is aborted but kept; returning false stops ConnectionInputStream from
            // also closing the stream.
            connection.abortConnection();
        }
        return false;
    }

    protected void releaseQuietly()
    {
        if (connection != null)
        {
            try
            {
                connection.releaseConnection();
            }
            finally
            {
                // Nulled in finally, so a release happens at most once and later callbacks become
                // no-ops.
                connection = null;
            }
        }
    }

    @Override
    public InputStream getContent()
    {
        // Each call wraps a fresh content stream with this entity as its listener, so consuming
        // that stream drives the release paths above.
        return new ConnectionInputStream(this.a.getContent(), this);
    }

    @Override
    public void releaseConnection()
    {
        this.releaseQuietly();
    }

    @Override
    public void abortConnection()
    {
        if (connection != null)
        {
            connection.abortConnection();
        }
    }

    @Override
    public boolean isRepeatable()
    {
        // Not repeatable, because the content is backed by a connection that is released after a
        // single pass.
        return false;
    }

    @Override
    public void writeTo(final OutputStream outStream) throws IOException
    {
        super.writeTo(outStream);
        // Once the content is written, the connection is shut down or marked reusable and then
        // released.
        releaseConnection2();
    }

}

package http.release;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * A socket address that carries the HTTP host it was created for.
 */
public class ProxyAddress extends InetSocketAddress
{
    private final F4.m_2 host;

    /**
     * Creates a new address for the given host.
     * @param host the HTTP host
     */
    public ProxyAddress(final F4.m_2 host, final InetAddress address, final int port)
    {
        // The superclass constructor must run first, so the host check comes after it.
        super(address, port);

        k5.a_2.h(host, "HTTP host");
        this.host = host;
    }

    public F4.m_2 getHost()
    {
        return this.host;
    }

    @Override
    public String toString()
    {
        // Shows the host's d() value and the port, not the resolved IP address.
        return this.host.d() + ":" + this.getPort();
    }
}

package http.release;

import javax.net.ssl.SSLSession;

/**
 * Interface representing a connection that allows the client to obtain
 * details of the SSL session.
 */
public interface SecureConnection extends F4.h_2, F4.n_2
{

	/**
	 * Exposes the javax.net.ssl session of this connection.
	 */
	SSLSession getSslSession();

}

/*
 * Managed client connection that combines route access, SSL session details and release or abort
 * triggers, and adds open, tunnel, reuse marking, state and shutdown.
 */
package http.release;

/**
 * A managed client-side connection.
 */
public interface ManagedConnection extends RouteHolder, SecureConnection, ConnectionReleaseTrigger
{

	void open(S4.b_2 route, i5.f_2 context, g5.d_2 params);

	void markReusable();

	void setState(final Object state);

	@Override
	S4.b_2 getRoute();

	void shutdownConnection();

	void tunnel(i5.f_2 context, g5.d_2 params);

}

package http.release;

/**
 * Interface for HTTP connection predicates.
 */
public interface ConnectionPredicate
{

	/**
	 * Throws a checked IOException subtype, so callers must handle it.
	 */
	int getPriority(final F4.m_2 host)
			throws ProtocolViolationException;

}

/*
 * Shared singleton holding the label prefixes that Session writes into its descriptions. The
 * constructor is public, so callers can also build separate instances.
 */
package app.threshold;

public class SessionStrings {
	private static final SessionStrings INSTANCE = new SessionStrings();

	public SessionStrings() {
		sessionLabel = "session: ";
		elapsedLabel = " elapsedTime: ";
		totalBytesLabel = " totalBytes: ";
		totalTimeLabel = " totalTime: ";
	}

    public final String sessionLabel;
    public final String elapsedLabel;
    public final String totalBytesLabel;
    public final String totalTimeLabel;

	public static SessionStrings getInstance() {
		return INSTANCE;
	}
}

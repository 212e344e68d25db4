/*
 * Keeps the counters for one measuring window of an entry: bytes and elapsed time since startTime,
 * the time of the last update and the last state string. Its two formatters clear the caller's
 * shared builder and return a snapshot string for logging.
 */
package app.threshold;

import app.timing.TimedEntry;

public class Session {

	private final SessionStrings strings = SessionStrings.getInstance();

	public final TimedEntry session;
	public long startTime;
	public long lastTime;
	public long totalTime;
	public long totalBytes;
	public String state;

	public Session(TimedEntry session) {
		this.session = session;
		this.startTime = System.currentTimeMillis();
	}

	/**
	 * Clears the builder first. With a null entry only a newline is returned; otherwise the result
	 * is the label, totalBytes and totalTime, each on its own line.
	 */
	public String describeTotals(StringBuilder stringBuffer) {
		stringBuffer.delete(0, stringBuffer.length());
		stringBuffer.append('\n');
		if (session != null) {
			stringBuffer.append(strings.sessionLabel);
			stringBuffer.append(session.getLabel());
			stringBuffer.append('\n');
			stringBuffer.append(strings.totalBytesLabel);
			stringBuffer.append(totalBytes);
			stringBuffer.append('\n');
			stringBuffer.append(strings.totalTimeLabel);
			stringBuffer.append(totalTime);
		}
		return stringBuffer.toString();
	}

	/**
	 * Returns a newline followed by the label, then the elapsed milliseconds since the last
	 * update, as handleSessions passes them.
	 */
	public String describeElapsed(StringBuilder stringBuffer, long elapsedTime) {
		stringBuffer.delete(0, stringBuffer.length());
		stringBuffer.append('\n');
		stringBuffer.append(strings.sessionLabel);
		stringBuffer.append(session.getLabel());
		stringBuffer.append(strings.elapsedLabel);
		stringBuffer.append(elapsedTime);
		return stringBuffer.toString();
	}
}

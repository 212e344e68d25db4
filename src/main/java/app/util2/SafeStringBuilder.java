package app.util2;

/**
 * A reusable StringBuilder whose calls are synchronized, so one instance can be shared.
 */
public class SafeStringBuilder {
    private final StringBuilder builder = new StringBuilder();

    public synchronized SafeStringBuilder append(String text) {
        builder.append(text);
        return this;
    }

    public synchronized void clear() {
        builder.setLength(0);
    }

    @Override
    public synchronized String toString() {
        return builder.toString();
    }
}

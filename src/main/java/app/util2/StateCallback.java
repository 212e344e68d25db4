package app.util2;

/**
 * Listener that ParamStore tells about changed params and failed writes.
 */
public interface StateCallback {
    String getName();

    void onChanged(String name);

    void onError(String error);
}

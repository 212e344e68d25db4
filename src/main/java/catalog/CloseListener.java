package catalog;

/**
 * Told when the screen it belongs to is to close.
 */
public interface CloseListener {
    void onClose();
}

package vpn.capture;

public class DefaultHandler extends BaseHandler {

    /**
     * Single shared instance that keeps BaseHandler's empty handle and reset.
     */
    private final static DefaultHandler instance = new DefaultHandler();

    public static DefaultHandler getInstance() {
        return instance;
    }

}

package vpn.capture;

import android.content.Context;

public class PcapProcessorFactory {

    private final String factoryTag = "BRO:PcapProcessorFactory";
    private static final PcapProcessorFactory instance = new PcapProcessorFactory();
    private final boolean enabled = false;
    private final String captureFileName = "vpn_traffic.cap";
    private final String backupPrefix = "backup file: ";

    public static PcapProcessorFactory getInstance() {
        return instance;
    }

    /**
     * The context is not read; every call returns the same shared DefaultHandler instance.
     */
    public final BaseHandler createHandler(Context context) {
        return DefaultHandler.getInstance();
    }

}

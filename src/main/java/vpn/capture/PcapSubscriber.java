package vpn.capture;

import app.writer.ClientPacket;

public abstract class PcapSubscriber {

    private final String tag = "BRO:IPcapSubscriber";

    /**
     * Called once for each packet passed to the dispatcher's notifySubscriber.
     */
    public abstract void onPacket(ClientPacket packet);

}

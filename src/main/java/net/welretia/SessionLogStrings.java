/*
 * Holds fixed log text for sessions in one shared instance that Session reads, for example when it
 * logs a channel closed without a session or the amount of data waiting to send or receive. Most
 * entries end in ": " or "=" and are prefixes that the caller follows with a value.
 */
package net.welretia;

public class SessionLogStrings
{
    public final String unsupportedIpMessage;
    public final String unsupportedProtocolMessage;
    public final String dataSendLabel;
    public final String dataReceiveLabel;
    public final String channelSetLabel;
    public final String openChannelLabel;
    public final String closeChannelLabel;
    public final String sessionCreatedLabel;
    public final String closeWithoutSessionLabel;
    public final String closeNullChannelLabel;
    public final String closeUnsupportedLabel;
    public final String stateHistoryLabel;
    /**
     * Built once when the class loads; the public constructor still allows more instances, which
     * hold the same text.
     */
    private static final SessionLogStrings INSTANCE = new SessionLogStrings();

    public static SessionLogStrings getInstance()
    {
        return INSTANCE;
    }

    public SessionLogStrings()
    {
        this.unsupportedIpMessage = "********===> Unsupported IP Version: ";
        // Session.handlePacket appends the packet's protocol byte to this, both in the exception
        // it throws and in the logged error.
        this.unsupportedProtocolMessage = "******===> Unsupported protocol: ";
        // startSend and startReceive log the session name, then this label, then the buffer size
        // in bytes.
        this.dataSendLabel = " data to send=";
        this.dataReceiveLabel = " data to receive=";
        this.channelSetLabel = "setting Channel :";
        this.openChannelLabel = "open channel: ";
        this.closeChannelLabel = "close channel: ";
        this.sessionCreatedLabel = "new/clear Session created";
        this.closeWithoutSessionLabel = "close - without a session";
        this.closeNullChannelLabel = "close - but channel was null";
        this.closeUnsupportedLabel = "close - without a session and not a supported TCP/UDP protocol";
        this.stateHistoryLabel = " state_history: ";
    }

}

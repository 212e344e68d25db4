/*
 * Holds the fixed text fragments that the TCP state classes concatenate into log messages; a
 * shared instance comes from getInstance, and the state classes read fields such as gotSynLabel,
 * addedSynAckLabel and handlePacketStateMessage by name from settings.
 */
package app.tcp.state2;

public class TcpStateMessages {
    private static final TcpStateMessages INSTANCE = new TcpStateMessages();

    /**
     * Each field is final and assigned exactly once in the constructor, so the strings cannot
     * change afterwards; most begin with a space because they are appended directly after a
     * session description.
     */
    public final String sendAckToClientLabel, pushDataLabel,
            corruptedPacketLabel, windowLabel, fullLabel,
            rstStateMessage, handlePacketStateMessage,
            sentAckLabel, triggerCloseLabel,
            addClientDataTag, timeoutShortLabel,
            stateTimeoutLabel, closeConnectionLabel,
            enterStateLabel, gotSynLabel,
            addedAckLabel, addedSynAckLabel,
            addedRstLabel, addedFinLabel,
            userIdLabel;

    public TcpStateMessages() {
        sendAckToClientLabel = " sendAckToClient";
        pushDataLabel = " pushDataToDestination - set data ready for sending to dest, bg will do it. data size: ";
        corruptedPacketLabel = " prev packet was corrupted, last ack# ";
        // Starts with a carriage return and line feed so the window value lands on its own log
        // line.
        windowLabel = "\r\nWindow: ";
        fullLabel = " is full? ";
        rstStateMessage = "onHandlePacket - got RST - " + " SessionState name: ";
        handlePacketStateMessage = "onHandlePacket - " + " SessionState name: ";
        sentAckLabel = " sent ack, ack# ";
        triggerCloseLabel = " triggerConnectionClose() nextState=";
        addClientDataTag = "BRO:TcpState - addClientTCPData";
        timeoutShortLabel = "TIMEOUT was to short for ";
        stateTimeoutLabel = " onStateTimeout()";
        closeConnectionLabel = " closeConnection()";
        enterStateLabel = " enterState()";
        gotSynLabel = " Got SYN";
        addedAckLabel = " Added ACK packet for sending to client";
        addedSynAckLabel = " Added SYN-ACK packet for sending to client";
        addedRstLabel = " Added RST packet for sending to client";
        addedFinLabel = " Added FIN packet for sending to client";
        userIdLabel = "nuid";
    }

    public static TcpStateMessages getInstance() {
        return INSTANCE;
    }
}

package app.tellebex;

/**
 * TDCP server commands. toString is the command's name on the wire; getCommand/getMessageType is
 * the result message the engine handler receives when the command's post is done.
 */
public enum CommandType {
    UNKNOWN(0, "unknown", MessageType.UNKNOWN),
    TDCP_CMD_HEARTBEAT(1, "heartbeat", MessageType.ACK_HEARTBEAT),
    TDCP_CMD_GET_HEARTBEAT(2, "getHeartbeat", MessageType.ACK_HEARTBEAT),
    TDCP_CMD_GETEVENTLOG(3, "getEventLog", MessageType.ACK_GET_EVENT_LOG),
    TDCP_CMD_SENDEVENTLOG(4, "sendEventLog", MessageType.ACK_GET_EVENT_LOG),
    TDCP_CMD_GETEVENTLOG_ACK(5, "getEventLogAck", MessageType.ACK_GET_EVENT_LOG),
    TDCP_CMD_SETPARAM(6, "setParam", MessageType.ACK_SET_PARAM),
    TDCP_CMD_GETPARAM(7, "getParam", MessageType.ACK_GET_PARAM),
    TDCP_CMD_STATUS(8, "status", MessageType.ACK_STATUS),
    TDCP_CMD_GOSILENT(9, "goSilent", MessageType.ACK_GO_SILENT),
    TDCP_CMD_METER(10, "meter", MessageType.ACK_METER),
    TDCP_CMD_UNREG(11, "unreg", MessageType.ACK_UNREG),
    TDCP_CMD_RESET(12, "reset", MessageType.ACK_RESET),
    TDCP_CMD_GETFDL(13, "getFdl", MessageType.ACK_GETFDL),
    TDCP_CMD_GETFDL_ACK(14, "getFdlAck", MessageType.ACK_GETFDL),
    TDCP_CMD_CONFIG(15, "config", MessageType.ACK_CONFIG),
    TDCP_CMD_CONFIG_ACK(16, "configAck", MessageType.ACK_ACK_CONFIG),
    TDCP_CMD_REG(17, "reg", MessageType.ACK_REG),
    TDCP_CMD_REG_ACK(18, "regAck", MessageType.ACK_ACK_REG),
    TDCP_CMD_UNINSTALL(19, "uninstall", MessageType.ACK_UNINSTALL),
    TDCP_CMD_SETODM_PARAM(20, "setOdmParam", MessageType.ACK_SETODM_PARAM);

    private final int code;
    private final String name;
    private final MessageType result;

    CommandType(int code, String name, MessageType result) {
        this.code = code;
        this.name = name;
        this.result = result;
    }

    public static CommandType fromCode(int code) {
        for (CommandType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return UNKNOWN;
    }

    /**
     * Matches the wire name exactly; null or an unknown name gives UNKNOWN.
     */
    public static CommandType fromString(String name) {
        for (CommandType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public int getCode() { return code; }
    public int getId() { return code; }
    public MessageType getCommand() { return result; }
    public MessageType getMessageType() { return result; }

    @Override
    public String toString() { return name; }
}

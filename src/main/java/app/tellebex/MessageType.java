package app.tellebex;

/**
 * Message codes of the meter engine's Handler: startup, TDCP commands and the results of server
 * posts. The code is the Message "what"; fromCode gives UNKNOWN for any code not listed.
 */
public enum MessageType {
    UNKNOWN(0),
    STARTUP(1),
    TDCP_COMMAND(2),
    ACK_HEARTBEAT(3),
    ACK_REG(4),
    ACK_CONFIG(5),
    ACK_THIRDPARTY(6),
    ACK_HTTPFILTERLIST(7),
    ACK_FILE_DIRECTORY(8),
    ACK_UNINSTALL(9),
    UNINSTALL_RETRY(10),
    ACK_SETODM_PARAM(11),
    ACK_RESET(12),
    ACK_UNREG(13),
    ACK_STATUS(14),
    ACK_METER(15),
    ACK_SET_PARAM(16),
    ACK_GET_PARAM(17),
    ACK_ACK_REG(18),
    ACK_ACK_CONFIG(19),
    ACK_GO_SILENT(20),
    ACK_GET_EVENT_LOG(21),
    ACK_GETFDL(22),
    ACCEPT_EULA_ONE(23),
    ACCEPT_EULA(24),
    EULA_REFUSE_WITH_LET_DEVICE_ENABLED(25),
    LOGOUT(26),
    PROCESS_CQ_COMMAND(27),
    LIMIT_CQ(28),
    DISABLE_CQ(29),
    FORCE_CHECK_CQ(30),
    LOG_UPLOADED(31),
    ACK_CHECK_FOR_CMDS(32),
    PB_CMD_QUEUE_SIZE(33),
    SELFSTOP_MSG(34),
    EMULATE_EULA_UPDATE(35),
    COMMAND_CONFIG_CHANGED(36),
    DATA_ROAMING_ENABLED(37),
    DATA_ROAMING_DISABLED(38),
    NETWORK_HOME(39),
    REWARD_PARAM(40);

    private final int code;

    MessageType(int code) {
        this.code = code;
    }

    public static MessageType fromCode(int code) {
        for (MessageType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public int getCode() { return code; }
    public int getId() { return code; }
    public int getValue() { return code; }
}

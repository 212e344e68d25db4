package app.tellebex;

import java.util.ArrayList;
import java.util.List;

/**
 * One server command as the command queue runs it: its name, the server's id for it and its data
 * slots. A slot holds a named value (a setParam value, a command's text) or a named list (links).
 */
public class TdcsCommand {

    /**
     * One data slot. kind names what key is ("name" for a param name).
     */
    public static class Data {
        public final String kind;
        public final String key;
        public final String value;
        public final List list;

        Data(String kind, String key, String value, List list) {
            this.kind = kind;
            this.key = key;
            this.value = value;
            this.list = list;
        }

        @Override
        public String toString() {
            return kind + "=" + key + (list != null ? " " + list : " value=" + value);
        }
    }

    private final ArrayList<Data> data;
    private String command;
    private String commandId;
    private String silentFlag;
    private String goSilentMode;

    public TdcsCommand(int dataCount) {
        data = new ArrayList<>(dataCount);
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setCommandId(String commandId) {
        this.commandId = commandId;
    }

    public void setSilentFlag(String silentFlag) {
        this.silentFlag = silentFlag;
    }

    public void setGoSilentMode(String goSilentMode) {
        this.goSilentMode = goSilentMode;
    }

    public void setCommandData(String kind, String key, String value, int index) {
        setSlot(index, new Data(kind, key, value, null));
    }

    public void setCommandDataList(String kind, String key, String value, int index, List list) {
        setSlot(index, new Data(kind, key, value, list));
    }

    /**
     * The slots grow as needed, so a slot past the count given to the constructor is kept too.
     */
    private synchronized void setSlot(int index, Data slot) {
        while (data.size() <= index) {
            data.add(null);
        }
        data.set(index, slot);
    }

    public String getCommand() {
        return command;
    }

    public String getCommandId() {
        return commandId;
    }

    public String getGoSilentMode() {
        return goSilentMode;
    }

    /**
     * The filled slots in slot order.
     */
    public synchronized List<Data> getData() {
        List<Data> filled = new ArrayList<>();
        for (Data slot : data) {
            if (slot != null) {
                filled.add(slot);
            }
        }
        return filled;
    }

    /**
     * The value of the first slot with that key, or null.
     */
    public String getValue(String key) {
        for (Data slot : getData()) {
            if (key.equals(slot.key)) {
                return slot.value;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "command: " + command + " id: " + commandId + " silent: " + silentFlag + " mode: " + goSilentMode + " data: " + getData();
    }
}

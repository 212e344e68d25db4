package app.wifi;

/**
 * One command to the web page, as Gson writes it: the command's name and its data.
 */
public class CommandMessage<T> {
    private final String cmd;
    private final T data;

    public CommandMessage(String cmd, T data) {
        this.cmd = cmd;
        this.data = data;
    }
}

package app.packet;

public class PacketCacheHolder {
    private static final PacketCacheHolder INSTANCE = new PacketCacheHolder();
    public final PacketCache cache = new PacketCache();

    public static PacketCacheHolder getInstance() {
        return INSTANCE;
    }
}

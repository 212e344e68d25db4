package nmp.util;

/**
 * Singleton of the pieces the VPN side shares: the byte-array pool.
 */
public class AppComponents {
    private static final AppComponents INSTANCE = new AppComponents();
    public final BufferPool bufferPool = new BufferPool();

    public static AppComponents getInstance() {
        return INSTANCE;
    }

    public static BufferPool getBufferPool() {
        return INSTANCE.bufferPool;
    }
}

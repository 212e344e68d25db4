package app.packet;

import nmp.util.BufferPool;

/**
 * Raw bytes of one packet: the first length bytes of the data array.
 */
public class PacketBase {
    public int length;
    private byte[] data;
    private String owner;
    private BufferPool pool;

    public byte[] getData() {
        return data;
    }

    /**
     * Takes the array over. The array held before goes back to the pool it came with, so a packet
     * object can be refilled for every read.
     */
    public void setPacketData(byte[] data, int length, String tag, BufferPool pool) {
        if (this.data != null && this.data != data && this.pool != null) {
            this.pool.release(this.data, owner);
        }
        this.data = data;
        this.length = length;
        this.owner = tag;
        this.pool = pool;
    }
}

/*
 * Serializable counter bundle for one interface type. It holds total and UDP bytes in each
 * direction plus received other-protocol bytes, all starting at zero.
 */
package app.events2;

import java.io.Serializable;

public class TrafficCounters implements Serializable {
    /**
     * These fields are package-private, so code in app.events2 can read and write them directly
     * without the accessors.
     */
    int ifaceType = 0;
    long rxBytes = 0;
    long txBytes = 0;

    long rxUdpBytes = 0L;
    long txUdpBytes = 0L;

    long rxOtherBytes = 0L;

    public long getTxUdpBytes() {
        return txUdpBytes;
    }

    public long getRxUdpBytes() {
        return rxUdpBytes;
    }

    public int getIfaceType() {
        return ifaceType;
    }

    public long getTxBytes() {
        return txBytes;
    }

    public long getRxBytes() {
        return rxBytes;
    }

    public void setTxUdpBytes(long txUdp) {
        this.txUdpBytes = txUdp;
    }

    public void setRxUdpBytes(long rxUdp) {
        this.rxUdpBytes = rxUdp;
    }

    public void setIfaceType(int ifaceType) {
        this.ifaceType = ifaceType;
    }

    public void setRxOtherBytes(long rxOtherBytes) {
        this.rxOtherBytes = rxOtherBytes;
    }

    public void setTxBytes(long txBytes) {
        this.txBytes = txBytes;
    }

    public void setRxBytes(long rxBytes) {
        this.rxBytes = rxBytes;
    }
}

/*
 * Mutable traffic sample for one interface. It holds total, TCP, UDP and other-protocol byte
 * counts in each direction, plus a cycle label, calendar day fields and the device time of
 * sampling. Fields are public and are also reachable through a few accessors; hasTraffic and
 * toString read all eight counters.
 */
package app.events2;

public class DataUsageStats {
    public int dataUsageId;
    public String iface;                                                        // Network interface name

    public long rxBytes, txBytes;                                               // Bytes received/transmitted
    public long rxTcpBytes, txTcpBytes;                                         // bytes received and transmitted over TCP

    public long rxUdpBytes, txUdpBytes;                                         // bytes received sent over UDP
    public long rxOtherBytes, txOtherBytes;                                     // bytes received and transmitted other protocol


    public String cycle;                                                        // mobile data cycle
    public int day, month, year;
    public String deviceTime;                                                   // Time of sampling device

    public DataUsageStats() {

    }

    /**
     * Copies only the interface name and the eight byte counters. In the copy, dataUsageId, day,
     * month and year stay 0, and cycle and deviceTime stay null.
     */
    public DataUsageStats(DataUsageStats usageStats) {
        this.iface = usageStats.iface;

        this.rxBytes = usageStats.rxBytes;
        this.txBytes = usageStats.txBytes;

        this.rxUdpBytes = usageStats.rxUdpBytes;
        this.txUdpBytes = usageStats.txUdpBytes;

        this.rxTcpBytes = usageStats.rxTcpBytes;
        this.txTcpBytes = usageStats.txTcpBytes;

        this.rxOtherBytes = usageStats.rxOtherBytes;
        this.txOtherBytes = usageStats.txOtherBytes;
    }

    public long getRxBytes() {
        return rxBytes;
    }

    public long getTxBytes() {
        return txBytes;
    }

    /**
     * True if any one of the eight counters is above zero. For example, every counter at zero
     * except txUdpBytes at 12 gives true, while all counters at zero or below gives false.
     */
    public boolean hasTraffic() {
        return (this.rxBytes > 0 ||
                this.rxOtherBytes > 0 ||
                this.rxTcpBytes > 0 ||
                this.rxUdpBytes > 0 ||
                this.txBytes > 0 ||
                this.txOtherBytes > 0 ||
                this.txTcpBytes > 0 ||
                this.txUdpBytes > 0);
    }

    public void setIface(String iface) {
        this.iface = iface;
    }

    public void setRxBytes(long rxBytes) {
        this.rxBytes = rxBytes;
    }

    public void setTxBytes(long txBytes) {
        this.txBytes = txBytes;
    }

    @Override
    public String toString() {
        // The idX entry carries dataUsageId.
        return "DataUsageStats{" +
                "idX=" + dataUsageId +
                ", iface=\'" + iface + '\'' +
                ", rxBytes=" + rxBytes +
                ", txBytes=" + txBytes +
                ", txUDPBytes=" + txUdpBytes +
                ", rxUDPBytes=" + rxUdpBytes +
                ", txTCPBytes=" + txTcpBytes +
                ", rxTCPBytes=" + rxTcpBytes +
                ", txOTHERBytes=" + txOtherBytes +
                ", rxOTHERBytes=" + rxOtherBytes +
                ", cycle=\'" + cycle + '\'' +
                ", deviceTime=\'" + deviceTime + '\'' +
                ", day=" + day +
                ", month=" + month +
                ", year=" + year +
                '}';
    }
}

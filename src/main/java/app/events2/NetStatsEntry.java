/*
 * Serializable record of one network-stats row. It holds the interface, APN, operator, uid and a
 * set value, plus received packets and byte counters split by protocol. Fields are public; the
 * copy constructor, hasTraffic and toString read them directly.
 */
package app.events2;

import java.io.Serializable;

public class NetStatsEntry implements Serializable {
    public String iface;
    public String apn;
    public String operatorName;
    public int uid;
    public int set;

    public long rxBytes;
    public long txBytes;

    public long rxPackets;

    public long rxUdpBytes;
    public long txUdpBytes;
    public long rxOtherBytes;
    public long txOtherBytes;
    public long rxTcpBytes;
    public long txTcpBytes;

    public NetStatsEntry() {

    }

    /**
     * Copies every field, including rxPackets; all fields are primitives or Strings, so the copy
     * shares no mutable state with the source.
     */
    public NetStatsEntry(NetStatsEntry netStatsEntry) {
        this.operatorName = netStatsEntry.operatorName;
        this.apn = netStatsEntry.apn;
        this.iface = netStatsEntry.iface;
        this.uid = netStatsEntry.uid;
        this.set = netStatsEntry.set;
        this.rxPackets = netStatsEntry.rxPackets;
        this.rxBytes = netStatsEntry.rxBytes;
        this.txBytes = netStatsEntry.txBytes;
        this.txUdpBytes = netStatsEntry.txUdpBytes;
        this.rxUdpBytes = netStatsEntry.rxUdpBytes;
        this.rxOtherBytes = netStatsEntry.rxOtherBytes;
        this.txOtherBytes = netStatsEntry.txOtherBytes;
        this.rxTcpBytes = netStatsEntry.rxTcpBytes;
        this.txTcpBytes = netStatsEntry.txTcpBytes;
    }

    public String getIface() {
        return iface;
    }

    public long getRxBytes() {
        return rxBytes;
    }

    public long getTxBytes() {
        return txBytes;
    }

    /**
     * True if any of the eight byte counters is positive. rxPackets is not considered, so an entry
     * with packets but zero bytes reports no traffic.
     */
    public boolean hasTraffic() {
        return this.rxBytes > 0L ||
                this.rxTcpBytes > 0L ||
                this.rxOtherBytes > 0L ||
                this.txUdpBytes > 0L ||
                this.txBytes > 0L ||
                this.txTcpBytes > 0L ||
                this.txOtherBytes > 0L ||
                this.rxUdpBytes > 0L;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public void setIface(String iface) {
        this.iface = iface;
    }

    public void setApn(String apn) {
        this.apn = apn;
    }

    public void setRxBytes(long rxBytes) {
        this.rxBytes = rxBytes;
    }

    public void setSet(int set) {
        this.set = set;
    }

    public void setTxBytes(long txBytes) {
        this.txBytes = txBytes;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        // Only iface, uid, set and the two byte totals appear, for example iface=wlan0 uid=1000
        // set=0 rxBytes=10 txBytes=5.
        return "iface=" + iface + " uid=" + uid + " set=" + set + " rxBytes=" + rxBytes + " txBytes=" + txBytes;
    }
}

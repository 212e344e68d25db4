package app.events2;

/**
 * What is known of one active SIM subscription and its network at deviceTime.
 */
public class ActiveNetworkStatus {
    public String carrierName;
    public int subscriptionId;
    public String simSerialNumber;
    public String cellId;
    public String loc;
    public String mcc;
    public String mnc;
    public String networkType;
    public String roamingStatus;
    public int signalStrength;
    public int slotNo;
    public long deviceTime;

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public void setSubscriptionId(int subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public void setSimSerialNumber(String simSerialNumber) {
        this.simSerialNumber = simSerialNumber;
    }

    public void setCellId(String cellId) {
        this.cellId = cellId;
    }

    public void setLoc(String loc) {
        this.loc = loc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public void setRoamingStatus(String roamingStatus) {
        this.roamingStatus = roamingStatus;
    }

    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    public void setSlotNo(int slotNo) {
        this.slotNo = slotNo;
    }

    public void setDeviceTime(long deviceTime) {
        this.deviceTime = deviceTime;
    }
}

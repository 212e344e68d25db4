/*
 * Discovers Bluetooth mesh devices by running a duty-cycled BLE scan and hands each new device to
 * a MeshNodeServer, which then becomes the active link. The scan filter list decides what is
 * found. Provisioning and network-ID filters are the default, while deviceUpdate swaps in
 * node-identity and per-IMEI beacon filters that expire after fixed windows. A Timer runs start,
 * stop and restart tasks against shared scan state, guarded by mTimerLock. Scan results flow
 * through the callback, which checks and routes each device and records servers in a table that
 * registerNodeServer, handleRegister and deleteNodeServer keep up to date. start() must run before
 * any scan is started, since the start path schedules on a timer created there.
 */
package org.eclipse.paho.mqttsn.gateway.client.mesh;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import no.nordicsemi.android.meshprovisioner.MeshNetwork;
import no.nordicsemi.android.meshprovisioner.transport.ProvisionedMeshNode;
import no.nordicsemi.android.meshprovisioner.utils.MeshParserUtils;
import no.nordicsemi.android.meshprovisioner.utils.SecureUtils;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import org.eclipse.paho.mqttsn.gateway.GatewayHealthStatus;
import org.eclipse.paho.mqttsn.gateway.client.adapter.ExtendedBluetoothDevice;
import org.eclipse.paho.mqttsn.gateway.client.ble.BleMeshManager;
import org.eclipse.paho.mqttsn.gateway.client.utils.Utils;
import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsRegister;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

public class  MeshNodeControl {

    // ------------------------------------------------------------------------------------
    // -- Class private constants
    // ------------------------------------------------------------------------------------

    private static final int ADVERTISEMENT_TYPE_NETWORK_ID = 0x00;
    private static final int ADVERTISEMENT_TYPE_NODE_IDENTITY = 0x01;

    /**
     * The network ID occupies bytes 1 through 8 of the 9-byte network-identity service data, after
     * the advertisement type byte at index 0.
     */
    private static final int ADVERTISED_NETWORK_ID_OFFSET = 1;
    private static final int ADVERTISED_NETWORK_ID_LENGTH = 8;

    /**
     * Upper bound checked by isConnectionAllowed against countOfConnections; a fifth concurrent
     * connection is refused.
     */
    private static final int MAX_ALLOWED_CONNECTIONS = 4;

    public static final String TAG = "MeshNodeControl";

    /**
     * Prefix of the manufacturer data matched by the beacon filter; enableIBeaconScan copies it
     * and appends four bytes taken from an IMEI.
     */
    public static final byte[] I_BEACON_MANUFACTURE_DATA = new byte[]{ 0x02, 0x15, (byte) 0xb9, 0x40, 0x7f, 0x30, (byte) 0xf5, (byte) 0xf8, 0x46, 0x6e, (byte) 0xaf, (byte) 0xf9, 0x25, 0x55, 0x6b, 0x57, (byte) 0xbb, (byte) 0xff };
    public static final int I_BEACON_MANUFACTURE_ID = 0x4C;

    // ------------------------------------------------------------------------------------
    // -- Class private members
    // ------------------------------------------------------------------------------------

    private Context mContext;
    /**
     * Reference to this instance, used inside the anonymous scan callback, where this would name
     * the callback instead.
     */
    private MeshNodeControl self;

    /**
     * Server kept ready for the next device that is not yet in the table; it becomes null when it
     * takes over as active and is replaced in deleteNodeServer or when found unusable.
     */
    private MeshNodeServer mMeshNodeServerStandBy;
    /**
     * A server is stored under its address, IMEI and UUID string when known, so one server can
     * appear under up to three keys; removal and iteration must account for the duplicates.
     */
    private Hashtable<String, MeshNodeServer> mMeshNodeServers = new Hashtable<>();
    /**
     * IMEI mapped to the epoch second until which provisioning adverts from that device are
     * ignored; the scan callback drops an entry once that time has passed.
     */
    private Hashtable<String, Long> mDeniedProvisioningDevices = new Hashtable<>();

    /**
     * Insertion-ordered; adding the same IMEI again replaces its count but keeps its original
     * position.
     */
    private Map<String, Integer> provisionedByOthers = new LinkedHashMap<>();

    // keep track of health status - initialize to unknown and update as a result of scan fails and successes
    private GatewayHealthStatus mqttsnGatewayBTScanStatus = GatewayHealthStatus.UNKNOWN;

    private MeshNodeServer mMeshNodeServerActive = null;
    /**
     * Expected network-identity service data: the type byte followed by the 8-byte network ID that
     * start() derives from the network key.
     */
    byte[] mNetIdServiceData = new byte[9];

    /**
     * Live list handed to startScan; the enable and disable helpers only edit it, so changes reach
     * the radio when the scan is next restarted.
     */
    private List<ScanFilter> mScanFilters = new ArrayList<>();
    private boolean mScanning;
    /**
     * Each handler holds at most one pending expiry for its targeted scan;
     * removeCallbacksAndMessages(null) drops it before a new window is set.
     */
    private Handler mNodeIdHandler;
    private Handler mIBeaconHandler;
    /**
     * End times are epoch seconds, with 0 meaning no window is set; timer and handler delays
     * elsewhere are in milliseconds.
     */
    private long mContinousScanEndTime = 0;
    private long mNodeIdScanEndTime = 0;
    private long mIBeaconScanEndTime = 0;
    private ScanSettings mScanSettings;
    private Timer mTimer;
    /**
     * Guards replacing and scheduling on mTimer, which is done both from callers and from tasks
     * running on the timer thread.
     */
    private final Object mTimerLock = new Object();
    private ScanFilter mProvisionScanFilter;
    private ScanFilter mNetIdScanFilter;
    private ScanFilter mNodeIdScanFilter;
    private ScanFilter mIBeaconScanFilter;

    // track gatt returns
    private int nStopScanCalled = 0;
    private int nStartScanCalled = 0;

    /**
     * Adjusted by connectionAdded and connectionRemoved and cleared by resetCountOfConnections;
     * nothing here stops it going below zero.
     */
    private int countOfConnections = 0;

    // ------------------------------------------------------------------------------------
    // -- Constructors start
    // ------------------------------------------------------------------------------------

    public MeshNodeControl(Context context) throws MqttsException {
        mContext = context;
        self = this;
        // A no-argument Handler binds to the constructing thread's Looper, so the constructor must
        // run on a thread that has one, and the expiry runnables run there.
        mNodeIdHandler = new Handler();
        mIBeaconHandler = new Handler();

        // validate the incomming
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // Fails construction early when the device has no Bluetooth adapter, so later scanner
        // calls can assume one exists.
        if (null == bluetoothAdapter) {
            throw new MqttsException("Bluetooth is not enabled.");
        }
    }

    // ------------------------------------------------------------------------------------
    // -- Class private methods start
    // ------------------------------------------------------------------------------------

    // function to update and broadcast the scan status
    private void BTScanStatusUpdate(GatewayHealthStatus newStatus) {
        // Only broadcast when there is a change ...
        if(mqttsnGatewayBTScanStatus != newStatus) {
            // Recording the new status first means repeated GOOD or BAD reports from each scan
            // cycle send nothing until the status actually flips.
            mqttsnGatewayBTScanStatus = newStatus;

            Intent healthIntent = new Intent("com.torvetia.mqttsn.health");
            healthIntent.putExtra("com.torvetia.mqttsn.healthstatus",newStatus.name());
            mContext.sendBroadcast(healthIntent);

            // A second broadcast carries the same status name as a log event with a level, event
            // code and timestamp.
            Intent healthLogIntent = new Intent("com.torvetia.mqttsn.log")
                    .putExtra("com.torvetia.mqttsn.loglevel",3)
                    .putExtra("com.torvetia.mqttsn.logevent",1)
                    .putExtra("com.torvetia.mqttsn.logtime",System.currentTimeMillis())
                    .putExtra("com.torvetia.mqttsn.logmessage", newStatus.name());
            mContext.sendBroadcast(healthLogIntent);
        }
    }

    /**
     * Removes the network-ID filter; it stays out until enableNetIdScan or the expired-window
     * branch of scanLeDevice adds it back.
     */
    private void diableNetIdScan() {
        GatewayLogger.log(2,"MNC disable net id scan ");
        mScanFilters.remove(mNetIdScanFilter);
    }

    private void disableIBeaconScan() {
        GatewayLogger.log(2,"MNC disable ibeacon scan " + mIBeaconScanEndTime);
        // Clearing the pending expiry first keeps a stale delayed call from removing a filter
        // installed later.
        mIBeaconHandler.removeCallbacksAndMessages(null);
        mScanFilters.remove(mIBeaconScanFilter);
        mIBeaconScanEndTime = 0;
    }

    private void disableNodeIdScan() {
        GatewayLogger.log(2,"MNC disable node id scan " + mNodeIdScanEndTime);
        mNodeIdHandler.removeCallbacksAndMessages(null);
        mScanFilters.remove(mNodeIdScanFilter);
        mNodeIdScanEndTime = 0;
    }

    private void disableProvisionScan() {
        GatewayLogger.log(2,"MNC disable provision scan ");
        // List.remove deletes only the first matching entry; the enable helpers check contains
        // before adding, so there is at most one.
        mScanFilters.remove(mProvisionScanFilter);
    }

    private void enableNetIdScan() {
        GatewayLogger.log(2,"MNC enable net id scan ");
        if (!mScanFilters.contains(mNetIdScanFilter)){
            mScanFilters.add(mNetIdScanFilter);
        }
    }

    private void enableProvisionScan() {
        GatewayLogger.log(2,"MNC enable provision scan ");
        if (!mScanFilters.contains(mProvisionScanFilter)){
            mScanFilters.add(mProvisionScanFilter);
        }
    }

    /**
     * Check if the service data contains an advertised network id using Network ID
     * advertisement.
     * 
     * @param serviceData the service data to be verified.
     * @return true if the service data contains an advertised network id using Network ID
     *         advertisement, false otherwise.
     */
    private boolean isAdvertisingWithNetworkIdentity(byte[] serviceData) {
        // Matches only the 9-byte form whose type byte is 0, the same layout built in
        // mNetIdServiceData; anything shorter, longer or null is rejected.
        return serviceData != null && serviceData.length == 9
                && serviceData[0] == ADVERTISEMENT_TYPE_NETWORK_ID;
    }

    /**
     * Restarts the scan cycle and resets the movement state of the servers.
     */
    private void reinitializeScan() {
        // Zeroing the window keeps the next start from re-adding the default filters, because the
        // caller has just chosen the filter set.
        mContinousScanEndTime = 0;
        synchronized (mTimerLock) {
            if (mTimer != null) {
                mTimer.cancel();
            }
            // A cancelled Timer cannot take new tasks, so a fresh one is created; cancelling drops
            // any pending reset or restart from the old cycle.
            mTimer = new Timer();
            // Runs at once on the timer thread: stops the current scan and restarts it 2000 ms
            // later with the edited filter list.
            mTimer.schedule(new ResetScanLeTask(2000), 0);
        }
        if (mMeshNodeServerStandBy != null) {
            mMeshNodeServerStandBy.resetMovement();
        }
        if (mMeshNodeServerActive != null) {
            mMeshNodeServerActive.resetMovement();
        }
    }

    // ------------------------------------------------------------------------------------
    // -- Class public methods start
    // ------------------------------------------------------------------------------------

    public void addProvisionedDevice(String imei, int count) {
        GatewayLogger.log(2, "MNC Adding Device Provisioned by other gateways");
        provisionedByOthers.put(imei, count);
    }

    public boolean checkAppKeyBoundFromStandbyServer(MeshNodeServer m) {
        // True only when the standby server's mesh network holds a node whose UUID matches the one
        // derived from the server's IMEI and that node has no added app keys; every missing input
        // yields false.
        if ((mMeshNodeServerStandBy != null) && (m != null)) {
            String imei = m.getDevice().getDeviceIMEI();
            if (imei == null) {
                return false;
            }
            String uuidString = MeshParserUtils.uuidFromIMEI(imei);
            MeshNetwork meshNetwork = mMeshNodeServerStandBy.getMeshManagerApi().getMeshNetwork();
            if (meshNetwork == null) {
                return false;
            }
            List<ProvisionedMeshNode> list = meshNetwork.getNodes();
            for (ProvisionedMeshNode node : list) {
                if (MeshParserUtils.uuidCompareByIMEI(node.getUuid(), uuidString)) {
                    if (node.getAddedAppKeys() == null || node.getAddedAppKeys().size() == 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void connectionAdded() {
        // Not synchronized; callers from different threads share this counter directly.
        countOfConnections++;

        GatewayLogger.log(2,"connectionAdded " + countOfConnections);
    }

    public void connectionRemoved() {
        countOfConnections--;
        GatewayLogger.log(2,"connectionRemoved " + countOfConnections);
    }

    /**
     * When a link disconnects, delete information about the link.
     *
     * @param m the server to remove
     */
    public void deleteNodeServer(MeshNodeServer m) {
        if (m != null){
            while (mMeshNodeServers.values().remove(m)) ;
            if (mMeshNodeServerActive == m) {
                // Losing the active link brings back a standby so the next discovered device can
                // be serviced.
                mMeshNodeServerStandBy = new MeshNodeServer(mContext, self,false);
                mMeshNodeServerActive = null;
            }
        }
    }

    public void deviceUpdate() {
        // When both servers exist, the active server's result overwrites the standby's, so the
        // active one decides the mode.
        String imei = null;
        if (mMeshNodeServerStandBy != null) {
            GatewayLogger.log(2, "MNC standby update finder");
            imei = mMeshNodeServerStandBy.deviceUpdate();
        }
        if (mMeshNodeServerActive != null) {
            GatewayLogger.log(2, "MNC active update finder");
            imei = mMeshNodeServerActive.deviceUpdate();
        }
        if (imei != null){
            // A known IMEI switches to targeted discovery: node-identity scanning for 300 s and
            // beacon scanning for 480 s, with provisioning adverts dropped.
            enableNodeIdScan(5*60);
            enableIBeaconScan(imei,8*60);
            disableProvisionScan();
            reinitializeScan();
        } else {
            // With no IMEI the default provisioning scan returns and both targeted scans end at
            // once; both branches restart the scan so the new filters apply.
            enableProvisionScan();
            disableNodeIdScan();
            disableIBeaconScan();
            reinitializeScan();
        }
    }

    public void enableIBeaconScan(String imei,int duration) {

        // Only 15-character IMEIs are accepted; characters 8 to 13 must be digits or parseInt
        // throws.
        if (imei.length() != 15) {
            GatewayLogger.log(5,"MNC invalid imei");
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        // A window is only ever extended: with an end at 1000 s, a call at 900 s with 60 s gives
        // 960, which is not later, so nothing changes; zero or negative durations are ignored.
        if (duration>0 && (now + duration) > mIBeaconScanEndTime) {
            GatewayLogger.log(2, "MNC enable iBeacon scan " + imei + " " + duration);
            // Characters at indexes 8 through 13 form the number, e.g. IMEI 123456789012345 gives
            // 901234, written big-endian as 00 0D C0 72 after the 18-byte prefix, making 22 bytes.
            int i = Integer.parseInt(imei.substring(8,14));
            int len = I_BEACON_MANUFACTURE_DATA.length;
            byte [] iBeacomDevice = Arrays.copyOf(I_BEACON_MANUFACTURE_DATA,len+4);
            int index = len;
            iBeacomDevice[index++] = (byte) ((i >> 24) & 0xFF);
            iBeacomDevice[index++] = (byte) ((i >> 16) & 0xFF);
            iBeacomDevice[index++] = (byte) ((i >> 8) & 0xFF);
            iBeacomDevice[index++] = (byte) ((i) & 0xFF);
            // The old filter is removed before the reference is replaced, otherwise it would stay
            // in the list with nothing left to remove it.
            mScanFilters.remove(mIBeaconScanFilter);
            mIBeaconScanFilter = new  ScanFilter.Builder().setManufacturerData(I_BEACON_MANUFACTURE_ID, iBeacomDevice).build();
            mIBeaconHandler.removeCallbacksAndMessages(null);
            mScanFilters.add(mIBeaconScanFilter);
            mIBeaconScanEndTime = now + duration;
            // duration*1000 is int arithmetic; the 480 s used by deviceUpdate gives 480000 ms.
            mIBeaconHandler.postDelayed(()-> disableIBeaconScan(),duration*1000);
        }
    }

    public void enableNodeIdScan(int duration){

        long now = System.currentTimeMillis() / 1000;
        // Same extend-only rule as the beacon window; the filter object is shared, so it is added
        // only if absent.
        if (duration > 0 && (now + duration) > mNodeIdScanEndTime) {
            GatewayLogger.log(2, "MNC enable node id scan " + duration);
            mNodeIdHandler.removeCallbacksAndMessages(null);
            if (!mScanFilters.contains(mNodeIdScanFilter)){
                mScanFilters.add(mNodeIdScanFilter);
            }
            mNodeIdScanEndTime = now + duration;
            mNodeIdHandler.postDelayed(() -> disableNodeIdScan(),duration*1000);
        }
    }

    public Hashtable<String, Long> getDeniedProvisioningDevices() {
        // Returns the live table, not a copy; entries added by callers are read by the scan
        // callback.
        return mDeniedProvisioningDevices;
    }

    /**
     * Returns the device of the server registered under the given key.
     *
     * @param key address, IMEI or UUID of the device
     * @return the device, or null if no server is registered under the key
     */
    public ExtendedBluetoothDevice getDevice(String key) {
        // Any of the three keys used by registerNodeServer finds the same server.
        MeshNodeServer s = mMeshNodeServers.get(key);
        if (s != null){
            return s.getDevice();
        } else {
            return null;
        }
    }

    public Hashtable<String, MeshNodeServer> getMeshNodeTable() {
        return mMeshNodeServers;
    }

    public Map<String, Integer> getProvisionedByOthers() {
        return provisionedByOthers;
    }

    public void handleRegister(BluetoothDevice device, MqttsRegister register){

        String topic = register.getTopicName();
        // matches() needs the whole topic to fit, e.g. /wear/v1/data/123456789012345 is accepted
        // while a trailing segment or non-digit ID is ignored.
        if (!topic.matches("/wear/v(\\d+)/data/(\\d+\\z)")) {
            GatewayLogger.log(2, "MNC handleRegister ignore " + topic);
            return;
        }
        // The last path segment, here 123456789012345, is taken as the device IMEI.
        topic = topic.substring(topic.lastIndexOf("/")+1);
        String mac = device.getAddress();

        if (mac != null) {
            MeshNodeServer t = mMeshNodeServers.get(mac);
            if (t != null){
                // An IMEI is assigned only once per server; the server is then also stored under
                // that IMEI next to its address key.
                if (t.getDevice().getDeviceIMEI() == null) {
                    GatewayLogger.log(2, "MNC handleRegister: " + topic);
                    t.getDevice().setDeviceIMEI(topic);
                    mMeshNodeServers.put(topic, t);
                } else {
                    GatewayLogger.log(2, "MNC handleRegister ignore: " + topic);
                }
            }
        }

    }

    /**
     * Check if MAX_ALLOWED_CONNECTIONS or more are currently in progress.
     * If so, new connections are not allowed.
     * @return true if new connection is allowed
     */
    public boolean isConnectionAllowed() {
        // The count tracks connections in progress, so with the cap of 4 the check passes for 0 to
        // 3.
        if (countOfConnections < MAX_ALLOWED_CONNECTIONS) {
            GatewayLogger.log(2,countOfConnections + " current connections, connection allowed");
            return true;
        } else {
            GatewayLogger.log(2,countOfConnections + " current connections, connection NOT allowed");
            return false;
        }
    }

    /**
     * Register ServerLink
     * Register a server link with Mesh interface
     *
     * @param device - BluetoothDevice
     * @param link - ServerLink
     */
    public void registerNodeServer(ExtendedBluetoothDevice device,MeshNodeServer link){

        if (device == null) {
            return;
        }
        // Each identifier that is present adds a key pointing to the same link; a key already in
        // use is overwritten.
        if (device.getAddress() != null) {
            mMeshNodeServers.put(device.getAddress(), link);
        }
        if (device.getDeviceIMEI() != null) {
            mMeshNodeServers.put(device.getDeviceIMEI(), link);
        }
        if (device.getDeviceUUID() != null) {
            mMeshNodeServers.put(device.getDeviceUUID().toString(), link);
        }
    }


    /**
     * Reset count of connections.
     */
    public void resetCountOfConnections() {
        GatewayLogger.log(2,"resetCountOfConnections to zero from " + countOfConnections);
        countOfConnections = 0;
    }

    /**
     * Scans for ExtendedBluetoothDevice.
     *
     */
    @SuppressLint({"MissingPermission"})
    public synchronized boolean scanLeDevice(final boolean enable) {
        if (enable) {
            // A second start while scanning returns true at once, so stacked restart tasks do not
            // start duplicate scans.
            if (mScanning) {
                // we are already scanning return
                return true;
            }
            BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            try {
                // Bump the start counter
                nStartScanCalled++;

                long now = System.currentTimeMillis() / 1000;
                // A continuous window that has expired re-adds the provisioning and
                // network-id filters, then clears the window so this happens once per start.
                if (mContinousScanEndTime != 0 && mContinousScanEndTime <= now) {
                    enableProvisionScan();
                    enableNetIdScan();
                    mContinousScanEndTime = 0;
                }
                // From Android 12 scanning needs both BLUETOOTH_SCAN and BLUETOOTH_CONNECT; if
                // either is missing no scan is started, yet the code below still marks scanning
                // and schedules the reset, so the cycle keeps retrying.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    int res = ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN);
                    if (res == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                        scanner.startScan(mScanFilters, mScanSettings, mLeScanCallback);
                    }
                } else {
                    scanner.startScan(mScanFilters, mScanSettings, mLeScanCallback);
                }
            } catch (IllegalStateException e) {
                BTScanStatusUpdate(GatewayHealthStatus.BTSCAN_BAD);
                GatewayLogger.log(1,"MNC IllegalStateException: " + e.toString());
                return false;
            } catch (Exception e) {
                BTScanStatusUpdate(GatewayHealthStatus.BTSCAN_BAD);
                GatewayLogger.log(5,"MNC Failed to set up filter: " + e.toString());
                return false;
            }
            BTScanStatusUpdate(GatewayHealthStatus.BTSCAN_GOOD);

            long now = System.currentTimeMillis() / 1000;
            // The later of the two targeted end times decides how long the scan stays on.
            long end = mNodeIdScanEndTime > mIBeaconScanEndTime ? mNodeIdScanEndTime : mIBeaconScanEndTime;
            mContinousScanEndTime = end;
            mScanning = true;

            // Example with a 10 s on-duration: with no targeted windows the end is 0, so the scan
            // stops after 10 s and restarts after the off-duration; a beacon window 480 s away
            // keeps the scan on for 480 s instead.
            if (end <= now + GWParameters.getBtScanOnDuration()) {
                synchronized (mTimerLock) {
                    // mTimer must already exist, which start() guarantees, or this throws a
                    // NullPointerException.
                    mTimer.schedule(new ResetScanLeTask(GWParameters.getBtScanOffDuration() * 1000), GWParameters.getBtScanOnDuration() * 1000);
                }
            } else {
                GatewayLogger.log(2, "MNC cont scan: " + (mContinousScanEndTime - now));
                synchronized (mTimerLock) {
                    mTimer.schedule(new ResetScanLeTask(GWParameters.getBtScanOffDuration() * 1000), (mContinousScanEndTime - now) * 1000);
                }
            }
        } else {
            // initialize the timer
            synchronized (mTimerLock) {
                // Replacing the timer drops pending reset and restart tasks, so a stop is not
                // undone by a queued restart.
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = new Timer();
                }
            }

            BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            try {
                nStopScanCalled++;
                // Failure is logged and reported as BTSCAN_BAD, but scanning is marked stopped
                // either way.
                scanner.stopScan(mLeScanCallback);
            } catch (Exception e) {
                BTScanStatusUpdate(GatewayHealthStatus.BTSCAN_BAD);
                GatewayLogger.log(5,"MNC Failed to stopScan: " + e.toString());
            }
            mScanning = false;
        }
        return true;

    }

    /**
     * This server setup for scanning
     */
    @SuppressLint({"MissingPermission"})
    public void start(){

        // false marks an ordinary standby; the scan callback passes true only for servers made for
        // network-ID adverts.
        mMeshNodeServerStandBy = new MeshNodeServer(mContext,this, false);


        // k3 of the network key gives the network ID that proxies advertise, so only nodes in this
        // gateway's network match the network-ID filter.
        byte[] k3 = SecureUtils.calculateK3(MeshParserUtils.toByteArray(GWParameters.getNetworkKey().toUpperCase()));
        mNetIdServiceData[0] = ADVERTISEMENT_TYPE_NETWORK_ID;
        System.arraycopy(k3, 0, mNetIdServiceData, ADVERTISED_NETWORK_ID_OFFSET, ADVERTISED_NETWORK_ID_LENGTH);

        mScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(1000).setUseHardwareBatchingIfSupported(false).build();

        // The 0xff mask compares only the first service-data byte, matching proxy adverts whose
        // type byte is 0x01.
        mNodeIdScanFilter = new ScanFilter.Builder()
                .setServiceData(new ParcelUuid(BleMeshManager.MESH_PROXY_UUID), new byte[]{0x01}, new byte[]{(byte) 0xff})
                .build();

        // Matches any device advertising the provisioning service, whatever its data.
        mProvisionScanFilter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(BleMeshManager.MESH_PROVISIONING_UUID))
                .build();

        // Without a mask the whole 9-byte array must match, tying results to this network ID.
        mNetIdScanFilter = new ScanFilter.Builder()
                .setServiceData(new ParcelUuid(BleMeshManager.MESH_PROXY_UUID), mNetIdServiceData)
                .build();

        // Setup filters
        mScanFilters.clear();
        // The list is cleared first so a repeated start() does not stack filters.
        enableProvisionScan();
        enableNetIdScan();

        GatewayLogger.log(2, "MNC Start BT scanning ");
        mScanning = false;
        synchronized (mTimerLock) {
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = new Timer();
            // The first start runs on the timer thread, as do all later cycle tasks.
            mTimer.schedule(new RestartScanLeTask(), 0);
        }

    }

    @SuppressLint({"MissingPermission"})
    public void stop(){
        GatewayLogger.log(2,"MNC Stop BT scanning ");
        scanLeDevice(false);
        GatewayLogger.log(2,"MNC disconnect servers ");
        // walk through the servers and disconnect
        HashSet<MeshNodeServer> set = new HashSet<>(mMeshNodeServers.values());
        // The copy into a set makes each server disconnect once, even when it is stored under
        // several keys.
        Iterator<MeshNodeServer> it = set.iterator();
        while (it.hasNext()) {
            MeshNodeServer client = it.next();
            client.disconnect();
        }
    }

    /**
     * Starts scanning; retries after the scan-off duration if starting fails.
     */
    private final class RestartScanLeTask extends TimerTask {
        public void run() {
            // A failed start is retried after the off-duration; a success already scheduled its
            // own reset, so nothing more is needed.
            if(!scanLeDevice(true)){
                synchronized (mTimerLock) {
                    mTimer.schedule(new RestartScanLeTask(), GWParameters.getBtScanOffDuration() * 1000);
                }
            }
        }
    }

    /**
     * Stops scanning and schedules a restart after the given delay.
     */
    private final class ResetScanLeTask extends TimerTask {

        /**
         * Milliseconds before the next restart: 2000 after reinitializeScan, or the off-duration
         * after a normal on-period.
         */
        private int mRestartDelay;

        ResetScanLeTask(int restartDelay) {
            super();
            mRestartDelay = restartDelay;
        }

        public void run() {
            // mScanning is cleared before stopScan, so batch results delivered during the stop are
            // ignored by the callback.
            if (mScanning) {
                try {
                    BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
                    nStopScanCalled++;
                    mScanning = false;
                    scanner.stopScan(mLeScanCallback);
                } catch (Exception e) {
                    BTScanStatusUpdate(GatewayHealthStatus.BTSCAN_BAD);
                    GatewayLogger.log(5,"MNC Failed to stopScan: " + e.toString());
                }
            }
            BTScanStatusUpdate(GatewayHealthStatus.BTSCAN_GOOD);

            synchronized (mTimerLock) {
                // Each reset schedules exactly one restart, keeping a single stop-start chain
                // alive on the timer.
                mTimer.schedule(new RestartScanLeTask(), mRestartDelay);
            }
        }
    }

    /**
     * Scan callback
     */
    private ScanCallback mLeScanCallback = new ScanCallback() {

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // The 1000 ms report delay set in start() means results come in batches; batches
            // arriving after a stop are dropped.
            if (!mScanning) {
                return;
            }
            for (ScanResult result : results) {
                // Each batched result goes through the same path as a single match.
                onScanResult(ScanSettings.CALLBACK_TYPE_FIRST_MATCH, result);
            }
        }

        @Override
        public void onScanFailed(final int errorCode) {
            BTScanStatusUpdate(GatewayHealthStatus.BTSCAN_BAD);
            GatewayLogger.log(4,String.format("MNC scan failed: %d", errorCode));
        }

        @SuppressLint({"MissingPermission"})
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {

            // Every result is first handed to both servers so they can update their own state,
            // even if it is then rejected here.
            GatewayLogger.log(2, "MNC Device detected: got result " + result.getScanRecord().getServiceUuids());

            // A kick to ensure the standby is valid
            if(mMeshNodeServerStandBy != null)
                mMeshNodeServerStandBy.onScanResult(result);

            // A kick to ensure the active is valid
            if(mMeshNodeServerActive != null)
                mMeshNodeServerActive.onScanResult(result);

            // Adverts without service data are dropped, since network-ID checks and device data
            // depend on it.
            if (result.getScanRecord().getServiceData() == null) {
                return;
            }

            ExtendedBluetoothDevice bluetoothDevice = new ExtendedBluetoothDevice(result);
            if (bluetoothDevice.getAddress() == null || bluetoothDevice.getAddress().length() == 0) {
                return;
            }

            // save the RSSI
            bluetoothDevice.setRssi(result.getRssi());
            bluetoothDevice.setName(result.getScanRecord().getDeviceName());
            //
            // Determine the mesh uuid that matched
            UUID mb_uuid = null;
            // The first mesh service UUID in the advert wins, with provisioning preferred only
            // when it is listed first.
            List<ParcelUuid> list = result.getScanRecord().getServiceUuids();
            if (list == null) {
                return;
            }
            for (ParcelUuid pu : list) {
                if (pu.getUuid().equals(BleMeshManager.MESH_PROVISIONING_UUID)) {
                    mb_uuid = BleMeshManager.MESH_PROVISIONING_UUID;
                    break;
                } else if (pu.getUuid().equals(BleMeshManager.MESH_PROXY_UUID)) {
                    mb_uuid = BleMeshManager.MESH_PROXY_UUID;
                    break;
                }
            }
            if (mb_uuid == null) {
                // indicate why we rejected
                GatewayLogger.log(2,"MNC Non-Mesh UUID skipped");
                return;
            }

            // mb_uuid holds one of the two constants, so reference comparison with == identifies
            // the chosen service.
            if (mb_uuid == BleMeshManager.MESH_PROVISIONING_UUID) {
                if (!Utils.isNetworkConnected(mContext)) {
                    GatewayLogger.log(2,"MNC ignore provisioning " + bluetoothDevice.getDeviceIMEI() +" without internet");
                    return;
                } else {
                    // The denial list is keyed by IMEI; a device still inside its window is
                    // skipped, and one whose time is past is removed and allowed through.
                    Long until = mDeniedProvisioningDevices.get(bluetoothDevice.getDeviceIMEI());
                    if (until != null) {
                        long now = System.currentTimeMillis() / 1000;

                        if (now <= until.longValue()) {
                            GatewayLogger.log(2,"MNC ignore provisioning " + bluetoothDevice.getDeviceIMEI() +" until " + until);
                            return;
                        } else {
                            GatewayLogger.log(2,"MNC allow provisioning " + bluetoothDevice.getDeviceIMEI());
                            mDeniedProvisioningDevices.remove(bluetoothDevice.getDeviceIMEI());
                        }
                    }
                }
            }

            // check if not in the Hastable
            if (!mMeshNodeServers.containsKey(bluetoothDevice.getAddress())) {

                // Add the Device
                GatewayLogger.log(2, "MNC Mesh Device detected");

                // A proxy advertising this network's ID gets its own new server, flagged true,
                // instead of taking the standby; it is not stored here, so any registration
                // happens inside the server.
                if (mb_uuid == BleMeshManager.MESH_PROXY_UUID && isAdvertisingWithNetworkIdentity(bluetoothDevice.getServiceData())) {
                    // At least require an internet connection
                    if (!Utils.isNetworkConnected(mContext)) {
                        GatewayLogger.log(2,"MNC ignore network ID adv " + bluetoothDevice.getDeviceIMEI() +" without internet");
                    } else {
                        MeshNodeServer meshNodeServer = new MeshNodeServer(mContext, self, true);
                        meshNodeServer.serviceMeshUUID(mb_uuid, bluetoothDevice);
                    }
                } else  {
                    if (mMeshNodeServerStandBy != null) {
                        // A ready standby tries the device; on success it becomes active and no
                        // standby remains until deleteNodeServer creates one, so later new devices
                        // are skipped.
                        if (mMeshNodeServerStandBy.isReady()) {
                            MeshNodeServer mc = mMeshNodeServerStandBy;
                            if (mc.serviceMeshUUID(mb_uuid, bluetoothDevice)) {
                                mMeshNodeServerActive = mc;
                                mMeshNodeServerStandBy = null;
                            }
                        } else {
                            GatewayLogger.log(2, "MNC mMeshNodeServerStandBy service denied");
                            // A standby that is neither ready nor usable is replaced, so a stuck
                            // server does not block discovery for good.
                            if (mMeshNodeServerStandBy.isUnusable()) {
                                GatewayLogger.log(4, "MNC mMeshNodeServerStandBy discarded");
                                mMeshNodeServerStandBy = new MeshNodeServer(mContext, self, false);
                            }
                        }
                    } else {
                        GatewayLogger.log(2, "MNC mMeshNodeServerStandBy not available");
                    }
                }
            } else {
                // we may have timed out on the connection or disconnect and should go again.
                MeshNodeServer meshNodeServer = mMeshNodeServers.get(bluetoothDevice.getAddress());
                // this is likely a interrupted connection best will be to disconnect and then reconnect.
                if (meshNodeServer != null && meshNodeServer.getDevice().isTimeout()) {
                    GatewayLogger.log(2, "MNC timeout connection.");
                    meshNodeServer.disconnect();
                    deleteNodeServer(meshNodeServer);
                } else {
                    GatewayLogger.log(2, "MNC existing connection.");
                }
            }

        }
    };

}

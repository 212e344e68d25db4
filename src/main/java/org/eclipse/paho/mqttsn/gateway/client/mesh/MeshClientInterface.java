/*
 * Bridges a Bluetooth mesh network to the gateway's MQTT-SN dispatcher. initialize() starts a
 * thread whose run() posts MeshNodeControl creation and start to the main looper and registers a
 * local-broadcast receiver for mesh events. Inbound MESH_DATA_AVAILABLE payloads go through
 * readMsg(), which refreshes the forwarder list, then decodeMsg(), which validates and parses the
 * packet and queues it on the BLEDispatcher. Outbound sendMsg() looks up the MeshNodeServer for
 * the device address in MeshNodeControl's table and sends a type-prefixed PDU. Provisioning
 * decisions and link events arrive through the same receiver, and stop() unregisters it and shuts
 * the node control down.
 */
package org.eclipse.paho.mqttsn.gateway.client.mesh;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

import org.eclipse.paho.mqttsn.gateway.client.ClientInterface;
import org.eclipse.paho.mqttsn.gateway.core.BLEDispatcher;
import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.Message;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsAdvertise;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsConnect;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsDisconnect;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsGWInfo;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPingReq;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPingResp;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPubComp;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPubRec;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPubRel;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPublish;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsRegack;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsRegister;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsSearchGW;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsSubscribe;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsUnsubscribe;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsWillMsg;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsWillMsgUpd;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsWillTopic;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsWillTopicUpd;
import org.eclipse.paho.mqttsn.gateway.utils.ClientAddress;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.eclipse.paho.mqttsn.gateway.utils.Utils;

/**
 * Implements ClientInterface for mesh-connected devices and Runnable for the keep-alive thread
 * created in initialize(); mMeshNodeControl, forwarders and dispatcher are shared between that
 * thread, the main looper and the broadcast receiver.
 */
public class MeshClientInterface implements ClientInterface, Runnable {

    /**
     * Length in seconds of the window recorded for a device denied provisioning; it is added to
     * the current epoch second when the denial arrives.
     */
    private static final int PROVIONIONING_BLACKOUT = 300;  //secs
    private final String TAG = MeshClientInterface.class.getSimpleName();
    static final UUID BTMODULEUUID = UUID.fromString("bb4aff4f-ad03-415d-a96c-9d6cddda8304");
    private byte[] recData = new byte[512];
    static final String BTDEVICENAME = "WEARABLE";
    static final String BTDEVICEADDR = "C8:B1:95:BE:0E:35";
    private Thread connectBtThread;
    /**
     * Volatile because stop() may clear it from another thread while run() polls it every two
     * seconds.
     */
    private volatile boolean running;
    private String mConnectingDevice = "";
    static final int REQUEST_ENABLE_BT = 1;
    static final int CONNECTING_STATUS = 3;
    private BluetoothAdapter mBTAdapter;
    private Context mContext;
    private BLEDispatcher dispatcher;
    /**
     * Devices heard from recently, each with an expiry time; readMsg() adds or refreshes entries
     * and the broadcastMsg methods prune expired ones; it is null after stop().
     */
    private Vector<Forwarder> forwarders;

    static final int MESSAGE_READ = 2;


    /**
     * Created lazily on the main looper in service_init(); read by the receiver, sendMsg() and
     * decodeMsg() for the node table and REGISTER handling.
     */
    MeshNodeControl mMeshNodeControl  ;

    // Handles the mesh broadcasts (data, provisioning decisions, link events).
    private final BroadcastReceiver MeshDataReceiver = new BroadcastReceiver() {

        // Dispatches on the intent action; every action handled here must also be added in
        // makeMeshDataIntentFilter() or it is never delivered.
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (action.equals("MESH_DATA_AVAILABLE")) {
                final byte pdu[] = intent
                        .getByteArrayExtra("EXTRA_DATA");
                BluetoothDevice device = intent
                        .getParcelableExtra("EXTRA_DEVICE");
                // Exceptions from parsing are logged here so that one malformed payload does not
                // escape the receiver.
                try {
                    readMsg(device, pdu);
                } catch (Exception e) {
                    GatewayLogger.log(5, e.toString());
                }
            } else if (action.equals("NODE_AUTHORIZED_BY_PI")) {
                // Zero is both the default when the extra is missing and a rejected address, so a
                // missing or zero address drops the intent.
                int devAddress = intent.getIntExtra("EXTRA_DATA", 0);
                String devId = intent.getStringExtra("EXTRA_DEVICE");
                if ((devId == null) || (devAddress == 0) ) {
                    GatewayLogger.log(5, "NODE_AUTHORIZED_BY_PI invalid devID=" + devId + " devAddress=" + devAddress);
                    return;
                }
                // A device with a live server is told it may proceed; otherwise the address is
                // recorded in MeshNodeControl so the node is known as provisioned.
                MeshNodeServer meshNodeServer = mMeshNodeControl.getMeshNodeTable().get(devId);
                if (meshNodeServer != null) {
                    GatewayLogger.log(3, "device " + devId + " is approved for provisioning by PI");
                    meshNodeServer.provisionAuthorized(devId, devAddress);
                }
                else {
                    mMeshNodeControl.addProvisionedDevice(devId, devAddress);
                }

            } else if (action.equals("NODE_DENIED_BY_PI")) {
                String devId = intent.getStringExtra("EXTRA_DEVICE");
                Log.e(TAG, "NODE_DENIED_BY_PI devId: " + devId);
                MeshNodeServer meshNodeServer = mMeshNodeControl.getMeshNodeTable().get(devId);
                if (meshNodeServer != null) {
                    //set end time  to 300 seconds from now
                    mMeshNodeControl.getDeniedProvisioningDevices().put(devId,(System.currentTimeMillis()/1000L + PROVIONIONING_BLACKOUT));
                    // The server is disconnected only after the denial is recorded.
                    meshNodeServer.disconnect();
                }
            } else if (action.equals("ACTION_IS_DISCONNECTED")
                    || (action.equals("ACTION_IS_LINK_LOST"))) {
                GatewayLogger.log(2,
                        "Mesh ACTION: "
                                + (action.equals("ACTION_IS_DISCONNECTED") ? "DISCONNECTED"
                                : "LINK LOST"));
                BluetoothDevice device = intent
                        .getParcelableExtra("EXTRA_DEVICE");
                if ( (device == null) ) {
                    GatewayLogger.log(5,"Mesh ACTION: " + (action.equals("ACTION_IS_DISCONNECTED") ? "DISCONNECTED"
                                            : "LINK LOST:device not found"));
                    return;
                }
                // Link loss is passed to the dispatcher as a type 9 control message inside a type
                // 3 Message bound to the device, so the gateway tears down that client's state.
                ControlMessage ctrlMsg = new ControlMessage();
                ctrlMsg.setMsgType(9);
                Message msg = new Message(device);
                msg.setType(3);
                msg.setControlMessage(ctrlMsg);
                dispatcher.putMessage(msg);
            } else if (action.equals("DEVICE_UPDATE")) {
                mMeshNodeControl.deviceUpdate();
            }
        }
    };

    @Override
    public void broadcastMsg(MqttsMessage data) {
        // Iterates from the end so forwarders.remove(i) does not shift entries that are yet to be
        // visited.
        for (int i=forwarders.size()-1; i>=0; i--) {
            Forwarder client = (Forwarder)forwarders.get(i);
            // An entry whose timeout (epoch millis) has passed is dropped instead of receiving the
            // message.
            if (System.currentTimeMillis() > client.timeout) {
                forwarders.remove(i);
            }
            else {
                try {
                    byte[] message = data.toBytes();
                    // Prefixes the encoded message with two zero bytes.
                    byte[] wrappedMessage = new  byte[message.length+2];
                    wrappedMessage[0] = 0;
                    wrappedMessage[1] = 0;
                    System.arraycopy(message, 0, wrappedMessage, 2, message.length);
                } catch (Exception e) {
                    GatewayLogger.log(5, "MCI broadcastMsg:" + e.toString());
                }
            }
        }
    }

    @Override
    public void sendMsg(ClientAddress address, MqttsMessage data) {
        // Mesh clients are addressed only by BluetoothDevice, so this overload just logs.
        GatewayLogger.log(4, "MCI DO NOT support client ip address.");
    }

    @Override
    public void sendMsg(BluetoothDevice device, MqttsMessage data) {
        // A null device cannot be routed; the message bytes are logged for diagnosis, and encoding
        // errors while logging are caught separately.
        if (device == null) {
            try {
                GatewayLogger.log(4, "MCI The device is null. The Mqtts message " + Utils.hexString(data.toBytes()) + " cannot be sent.");
            }  catch (Exception e) {
                GatewayLogger.log(5, "MCI The device is null: " + e.toString());
            }
            return;
        }

        try {
            MeshNodeServer meshNodeServer = null;
            Hashtable<String,MeshNodeServer> meshNodeTable = mMeshNodeControl.getMeshNodeTable();
            // If the table is missing or has no entry for the device address, the message is
            // dropped without logging.
            if ( meshNodeTable != null ) {
                meshNodeServer = meshNodeTable.get(device.getAddress());
            }
            if (meshNodeServer != null) {
                byte[] message = data.toBytes();
                // Shifts the encoded message by one byte to make room for the PDU type, e.g. a
                // 5-byte message becomes a 6-byte PDU with 4 at index 0.
                byte[] wrappedMessage = new  byte[message.length+1];
                System.arraycopy(message, 0, wrappedMessage, 1, message.length);
                // mesh data PDU type
                wrappedMessage[0] = 4;
                GatewayLogger.log(1, "Mesh Data sending, len = " + message.length);
                meshNodeServer.sendPdu(wrappedMessage);
                // Refreshes the device's timer after each send so outbound traffic also counts as
                // activity.
                meshNodeServer.getDevice().updateTimer();
            }
        } catch (Exception e) {
            GatewayLogger.log(5, "MCI sendMsg:" + e.toString());
        }
    }

    @Override
    public void broadcastMsg(int radius, MqttsMessage data) {
        // Same backward pruning as broadcastMsg(MqttsMessage), with the radius in the first prefix
        // byte.
        for (int i=forwarders.size()-1; i>=0; i--) {
            Forwarder client = forwarders.get(i);
            if (System.currentTimeMillis() > client.timeout) {
                forwarders.remove(i);
            }
            else {
                try {
                    byte[] message = data.toBytes();
                    byte[] wrappedMessage = new  byte[message.length+2];
                    // The cast keeps only the low 8 bits, e.g. a radius of 300 becomes 44.
                    wrappedMessage[0] = (byte)radius;
                    wrappedMessage[1] = 0;
                    System.arraycopy(message, 0, wrappedMessage, 2, message.length);
                } catch (Exception e) {
                    GatewayLogger.log(5, "MCI broadcastMsg(radius):" + e.toString());
                }
            }
        }
    }

    /**
     * Empties and drops the list during stop(); initialize() creates a new one.
     */
    private void cleanupForwarder() {
        if (forwarders != null) {
            forwarders.removeAllElements();
            forwarders = null;
        }
    }

    /**
     * A device that sent data recently, with timeout as an epoch-millisecond expiry set from
     * GWParameters.getForwarderTimeout().
     */
    public static class Forwarder {
        private BluetoothDevice mDevice ;
        private long timeout = 0;

        /**
         * Two forwarders are equal only when this one has a non-null device equal to the other's,
         * so an entry with a null device never matches and readMsg() would add a new entry each
         * time.
         */
        @Override
        public boolean equals(Object o) {
            if ((o != null) && (o instanceof Forwarder)) {
                Forwarder other = (Forwarder)o;
                if ( (mDevice != null) && (mDevice.equals(other.mDevice)) ) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Lists exactly the actions tested in MeshDataReceiver.onReceive().
     */
    private static IntentFilter makeMeshDataIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("MESH_DATA_AVAILABLE");
        intentFilter.addAction("NODE_AUTHORIZED_BY_PI");
        intentFilter.addAction("NODE_DENIED_BY_PI");
        intentFilter.addAction("ACTION_IS_DISCONNECTED");
        intentFilter.addAction("ACTION_IS_LINK_LOST");
        intentFilter.addAction("DEVICE_UPDATE");
        return intentFilter;
    }

    /**
     * Runs on the connection thread; MeshNodeControl is created and started on the main looper,
     * while the receiver registration below happens immediately without waiting for that posted
     * task.
     */
    private  void service_init() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                GatewayLogger.log(2, "MCI Start MeshNodeControl ");
                // An existing MeshNodeControl is reused, so a later call only restarts it.
                if (mMeshNodeControl == null) {
                    try {
                        mMeshNodeControl = new MeshNodeControl(mContext);
                    } catch (MqttsException e) {
                        // If construction fails, the error is logged and mMeshNodeControl stays
                        // null.
                        GatewayLogger.log(5,"MCI service_init " + e.toString());
                        return;
                    }
                }
                mMeshNodeControl.start();
            }
        });

        LocalBroadcastManager.getInstance(mContext).registerReceiver(MeshDataReceiver, makeMeshDataIntentFilter());
    }

    private void stopServer() {
        try {
            // Failures while unregistering are only logged so that stop() can still stop the
            // thread and MeshNodeControl.
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(MeshDataReceiver);
        } catch (Exception ignore) {
            GatewayLogger.log(5, "MCI stop: " + ignore.toString());
        }
    }

    /**
     * Validates an MQTT-SN packet, builds the matching message object and queues it on the
     * dispatcher with this interface attached for replies; called by readMsg() for each mesh data
     * payload.
     */
    public void decodeMsg(byte[] packetData, BluetoothDevice device) {

        // Integrity check of the data packet.

        if (packetData == null) {
            // The packet is null.
            GatewayLogger.log(4,
                    "MCI The received data packet is null. The packet cannot be processed."
            );
            return;
        }

        // Bounds come from GWParameters, and the raw buffer is checked before MqttsMessage parses
        // the length field.
        if (packetData.length < GWParameters.getMinMqttsLength()) {
            // The packet is too short to be a valid Mqtts Message.
            GatewayLogger.log(4,
                    "MCI Not a valid Mqtts message. The received data packet is too short (length = "
                            + packetData.length + "). The packet cannot be processed.");
            return;
        }

        if (packetData.length > GWParameters.getMaxMqttsLength()) {
            // The packet is too long to be a valid Mqtts Message.
            GatewayLogger.log(4,
                    "MCI Not a valid Mqtts message. The received data packet is too long (length = "
                            + packetData.length + "). The packet cannot be processed.");
            return;
        }

        final MqttsMessage reqMsg = new MqttsMessage(packetData);
        // messageLength is the value of the packet's Length field and extraLengthSz the number of
        // bytes by which a longer length field shifts the later fields.
        final int msgLen = reqMsg.messageLength;
        final int headerSize = reqMsg.extraLengthSz;

        if (msgLen < GWParameters.getMinMqttsLength()) {
            // The packet is too short to be a valid Mqtts Message.
            GatewayLogger.log(4,
                    "MCI Not a valid Mqtts message. " + "Field \"Length\"" + " in " + "the "
                            + "received "
                            + "data " + "packet is less than " + GWParameters.getMinMqttsLength() + " . The packet cannot be processed.");
            return;
        }

        // Rejects packets whose Length field promises more bytes than were received.
        if (msgLen > packetData.length) {
            // The packet is shorter than the indicated length.
            GatewayLogger.log(4,
                    "MCI Not a valid Mqtts message. " + "Field \"Length\"" + ", "
                            + packetData[0] + ", in " + "the " + "received " + "data "
                            + "packet is" + " greater the actual length of the packet, "
                            + packetData.length + ". The packet cannot be processed.");
            return;
        }

        // The type byte follows the length field, so with headerSize 0 it is packetData[1]; the
        // per-type length checks below add headerSize for the same reason.
        int msgType = ((int)packetData[1+headerSize]) & 0xFF;
        GatewayLogger.log(1, "BLE MQTTS msg type: " + msgType + " len: "+packetData.length);
        MqttsMessage mqttsMessage = null;
        switch (msgType) {

            case 0: // ADVERTISE
                // ADVERTISE must be exactly 5 bytes plus the length-field shift.
                if (packetData.length != 5+headerSize) {
                    // The packet length is different from the expected length.
                    GatewayLogger.log(4,
                            "MCI Not a valid Mqtts ADVERTISE message. " + "Wrong packet length " + "(length = "
                                    + packetData.length + "). The packet cannot be processed.");
                    return;
                }
                mqttsMessage = new MqttsAdvertise(packetData);
                break;

            case 1: // SEARCHGW
                if (packetData.length != 3+headerSize) {
                    // The packet length is different from the expected length.
                    GatewayLogger.log(4,
                            "MCI Not a valid Mqtts SEARCHGW message. " + "Wrong packet length " + "(length = "
                                    + packetData.length + "). The packet cannot be processed.");
                    return;
                }
                mqttsMessage = new MqttsSearchGW(packetData);
                break;

            case 2: // GWINFO
                mqttsMessage = new MqttsGWInfo(packetData);
                break;

            case 4: // CONNECT
                // CONNECT and the cases below that use "<" allow variable-length trailing fields
                // and only enforce a minimum.
                if (packetData.length < 6+headerSize) {
                    // The packet is too short to contain all obligatory fields.
                    GatewayLogger.log(4,
                            "MCI Not a valid Mqtts CONNECT message. " + "Wrong packet length " + "(length = "
                                    + packetData.length + "). The packet cannot be processed.");
                    return;
                }
                mqttsMessage = new MqttsConnect(packetData);
                break;

            case 5:
                break;

            case 6:
                break;

            case 7: // WILLTOPIC
                if (packetData.length < 2+headerSize) {
                    // The packet is too short to contain all obligatory fields.
                    GatewayLogger.log(4,
                            "MCI Not a valid Mqtts WILLTOPIC message. " + "Wrong packet length " + "(length = "
                                    + packetData.length + "). The packet cannot be processed.");
                    return;
                }
                mqttsMessage = new MqttsWillTopic(packetData);
                break;

            case 8:
                break;

            case 9: // WILLMSG
                if (packetData.length < 2+headerSize) {
                    // The packet is too short to contain all obligatory fields.
                    GatewayLogger.log(4,
                            "MCI Not a valid Mqtts WILLMSG message. " + "Wrong packet length " + "(length = "
                                    + packetData.length + "). The packet cannot be processed.");
                    return;
                }
                mqttsMessage = new MqttsWillMsg(packetData);
                break;

            case 10: // REGISTER
                if (packetData.length < 7+headerSize) {
                    // The packet is too short to contain all obligatory fields.
                    GatewayLogger.log(4,
                            "MCI Not a valid Mqtts REGISTER message. " + "Wrong packet length " + "(length = "
                                    + packetData.length + "). The packet cannot be processed.");
                    return;
                }
                mqttsMessage = new MqttsRegister(packetData);
                // REGISTER is passed to MeshNodeControl and is also dispatched below with the
                // other messages.
                mMeshNodeControl.handleRegister(device,(MqttsRegister)mqttsMessage );
                break;

            case 11: // REGACK
                // REGACK, PUBACK, PUBCOMP, PUBREC and PUBREL have fixed sizes and use exact-length
                // checks.
                if (packetData.length != 7+headerSize) {
                    // The packet length is different from the expected length.
                    GatewayLogger.log(4,
                            "MCI Not a valid Mqtts REGACK message. " + "Wrong packet length " + "(length = "
                                    + packetData.length + "). The packet cannot be processed.");
                    return;
                }
                mqttsMessage = new MqttsRegack(packetData);
                break;

            case 12: // PUBLISH
                if (packetData.length < 7+headerSize) {
                    // The packet is too short to contain all obligatory fields.
                    GatewayLogger.log(4,
                            "MCI Not a valid Mqtts PUBLISH message. " + "Wrong packet length " + "(length = "
                                    + packetData.length + "). The packet cannot be processed.");
                    return;
                }
                mqttsMessage = new MqttsPublish(packetData);
                break;

            case 13: // PUBACK
                if (packetData.length != 7+headerSize) {
                    // The packet length is different from the expected length.
                    GatewayLogger.log(4,
                            "MCI Not a valid Mqtts PUBACK message. " + "Wrong packet length " + "(length = "
                                    + packetData.length + "). The packet cannot be processed.");
                    return;
                }
                mqttsMessage = new MqttsPuback(packetData);
                break;

            case 14: // PUBCOMP
                if (packetData.length != 4+headerSize) {
                    // The packet length is different from the expected length.
                    GatewayLogger.log(4,
                            "MCI Not a valid Mqtts PUBCOMP message. " + "Wrong packet length " + "(length = "
                                    + packetData.length + "). The packet cannot be processed.");
                    return;
                }
                mqttsMessage = new MqttsPubComp(packetData);
                break;

            case 15: // PUBREC
                if (packetData.length != 4+headerSize) {
                    // The packet length is different from the expected length.
                    GatewayLogger.log(4,
                            "MCI Not a valid Mqtts PUBREC message. " + "Wrong packet length " + "(length = "
                                    + packetData.length + "). The packet cannot be processed.");
                    return;
                }
                mqttsMessage = new MqttsPubRec(packetData);
                break;

            case 16: // PUBREL
                if (packetData.length != 4+headerSize) {
                    // The packet length is different from the expected length.
                    GatewayLogger.log(4,
                            "MCI Not a valid Mqtts PUBREL message. " + "Wrong packet length " + "(length = "
                                    + packetData.length + "). The packet cannot be processed.");
                    return;
                }
                mqttsMessage = new MqttsPubRel(packetData);
                break;

            case 18: // SUBSCRIBE
                if (packetData.length < 6+headerSize) {
                    // The packet is too short to contain all obligatory fields.
                    GatewayLogger.log(4,
                            "MCI Not a valid Mqtts SUBSCRIBE message. " + "Wrong packet length " + "(length = "
                                    + packetData.length + "). The packet cannot be processed.");
                    return;
                }
                // Only SUBSCRIBE and UNSUBSCRIBE catch MqttsException here; exceptions from the
                // other constructors propagate to readMsg()'s catch.
                try {
                    mqttsMessage = new MqttsSubscribe(packetData);
                } catch (MqttsException me) {
                    GatewayLogger.log(4,
                            "MCI Not a valid Mqtts SUBSCRIBE message. " + me.getMessage());
                    return;
                }
                break;

            case 19:
                break;

            case 20: // UNSUBSCRIBE
                if (packetData.length < 6+headerSize) {
                    // The packet is too short to contain all obligatory fields.
                    GatewayLogger.log(4,
                            "MCI Not a valid Mqtts UNSUBSCRIBE message. " + "Wrong packet length " + "(length = "
                                    + packetData.length + "). The packet cannot be processed.");
                    return;
                }

                try {
                    mqttsMessage = new MqttsUnsubscribe(packetData);
                } catch (MqttsException me) {
                    GatewayLogger.log(4,
                            "MCI Not a valid Mqtts UNSUBSCRIBE message. " + me.getMessage());
                    return;
                }

                break;
            case 27:
                break;

            case 21:
                break;

            case 22: // PINGREQ
                mqttsMessage = new MqttsPingReq(packetData);
                break;

            case 23: // PINGRESP
                mqttsMessage = new MqttsPingResp(packetData);
                break;

            case 24: // DISCONNECT
                mqttsMessage = new MqttsDisconnect(packetData);
                break;

            case 26: // WILLTOPICUPD
                if (packetData.length < 2) {
                    // The packet is too short to contain all obligatory fields.
                    GatewayLogger.log(4,
                            "MCI Not a valid Mqtts WILLTOPICUPD message. " + "Wrong packet length " + "(length = "
                                    + packetData.length + "). The packet cannot be processed.");
                    return;
                }
                mqttsMessage = new MqttsWillTopicUpd(packetData);
                break;

            case 28: // WILLMSGUPD
                if (packetData.length < 3) {
                    // The packet is too short to contain all obligatory fields.
                    GatewayLogger.log(4,
                            "MCI Not a valid Mqtts WILLMSGUPD message. " + "Wrong packet length " + "(length = "
                                    + packetData.length + "). The packet cannot be processed.");
                    return;
                }
                mqttsMessage = new MqttsWillMsgUpd(packetData);
                break;

            case 29:

                break;

            default:
                // The message type is not valid.
                GatewayLogger.log(4,
                        "MCI Mqtts message of unknown type \"" + msgType + "\" received."
                );
                return;
        }


        // A type 1 Message carries an MQTT-SN payload; setting this interface lets the gateway
        // answer through sendMsg(BluetoothDevice, MqttsMessage).
        Message msg = new Message(device);
        msg.setType(1);
        msg.setMqttsMessage(mqttsMessage);
        msg.setClientInterface(this);
        dispatcher.putMessage(msg);

    }

    @Override
    public void initialize(Context context) throws MqttsException {
        // The context is kept for LocalBroadcastManager and MeshNodeControl, which are used later
        // on the connection and main threads.
        mContext = context;
        try {
            mBTAdapter = BluetoothAdapter.getDefaultAdapter();
            // getDefaultAdapter() returns null on hardware without Bluetooth, and that
            // NullPointerException is caught below.
            if (!mBTAdapter.isEnabled()) {
                throw new MqttsException("Bluetooth is not enabled.");
            }

            dispatcher = BLEDispatcher.getInstance();
            forwarders = new Vector<Forwarder>();

            // Create thread for BT connection function run()
            connectBtThread = new Thread(this, "MeshClientInterface");

            // Set before start() so run()'s loop does not exit at once.
            running = true;
            connectBtThread.start();

        } catch (Exception e) {
            // Every failure, including the disabled-Bluetooth exception above, is rewrapped with
            // the "MCI Error initializing" prefix.
            throw new MqttsException("MCI Error initializing :" + e);
        }
    }

    /**
     * Records the sender as a forwarder and then decodes the payload; any exception is logged so
     * the broadcast receiver keeps running.
     */
    public void readMsg(BluetoothDevice udpAddress, byte buffer[]) {
        try {
            if (buffer.length <= 0) {
                GatewayLogger.log(4, "MCI UDP packet with size < 2 recieved");
                return;
            }

            Forwarder client = new Forwarder();
            client.mDevice = udpAddress;
            // Expiry is now plus the configured timeout in seconds, e.g. a 60 s timeout at 10,000
            // ms gives 70,000 ms.
            client.timeout = System.currentTimeMillis()
                    + (GWParameters.getForwarderTimeout() * 1000L);
            boolean addme = true;
            // A known device only has its expiry extended, so each device appears at most once
            // when entries are added through this method.
            for (int i = 0; i < forwarders.size(); i++) {
                Forwarder c = (Forwarder) forwarders.get(i);
                if (client.equals(c)) {
                    c.timeout = System.currentTimeMillis() +
                            (GWParameters.getForwarderTimeout() * 1000L);
                    addme = false;
                    break;
                }
            }
            if (addme) {
                forwarders.add(client);
            }

            // Decoding runs after the forwarder update, so even a packet that fails validation
            // refreshes its sender's entry.
            decodeMsg(buffer, udpAddress);

        } catch (Exception e) {
            e.printStackTrace();
            GatewayLogger.log(5, "MCI Unknown error, we continue anyway, since the show must go on.");
        }
    }

    @Override
    public void run() {
        GatewayLogger.log(2,
                "MCI init");

        // Registers the receiver and schedules MeshNodeControl startup before the idle loop
        // begins.
        service_init();

        // The thread does no work itself and only keeps the interface alive, rechecking running
        // every two seconds or leaving on interrupt.
        while (running) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ire) {
                GatewayLogger.log(4,
                        "MeshClientInterface.run stopped by interrrupt."
                );
                break;
            }
        }

        // When run() ends after an external stop(), running is already false and this call takes
        // the else branch, which still stops MeshNodeControl.
        stop();
    }

    public void stop() {
        // The first call unregisters the receiver, interrupts the loop thread and drops the
        // forwarder list; later calls skip this teardown.
        if (running) {
            running = false;
            stopServer();
            if (connectBtThread != null) {
                // Interrupting wakes run() from its sleep so the thread ends without waiting for
                // the two-second period.
                connectBtThread.interrupt();
                connectBtThread = null;
            }
            cleanupForwarder();
        } else {
            // Already stopped once; still stop the mesh node control.
            if (mMeshNodeControl != null) {
                mMeshNodeControl.stop();
            }
        }
        // In any case, we proceed stopping the mesh node control.
        if (mMeshNodeControl != null) {
            // MeshNodeControl is stopped on every call, even if it was never started because
            // creation failed.
            mMeshNodeControl.stop();
        }
    }
}

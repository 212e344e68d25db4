/*
 * Configures one connected, provisioned mesh node and then sends it a finder on/off command,
 * reacting to mesh messages one step at a time. There are two paths. In setup mode, onDeviceReady
 * first asks which app keys are bound to model 0x1000. If none are bound, each status reply
 * schedules the next request: composition data, default TTL, app key add, model app bind (skipped
 * if the model is missing) and network transmit set. The chain then ends in modelProcess. Outside
 * setup, modelProcess sends a GenericOnOffSet that is true only for the enabled finder node,
 * re-sends it on a timeout until a matching GenericOnOffStatus arrives, and disconnects any other
 * node. The current node, the setup flag and one Handler queue are shared by all callbacks, and
 * setMeshNetwork must be called before any callback that reads the network.
 */
package org.eclipse.paho.mqttsn.gateway.client.mesh;

import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.meshprovisioner.ApplicationKey;
import no.nordicsemi.android.meshprovisioner.MeshManagerApi;
import no.nordicsemi.android.meshprovisioner.MeshNetwork;
import no.nordicsemi.android.meshprovisioner.NetworkKey;
import no.nordicsemi.android.meshprovisioner.NodeKey;
import no.nordicsemi.android.meshprovisioner.transport.ConfigAppKeyAdd;
import no.nordicsemi.android.meshprovisioner.transport.ConfigAppKeyStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigCompositionDataGet;
import no.nordicsemi.android.meshprovisioner.transport.ConfigCompositionDataStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigDefaultTtlGet;
import no.nordicsemi.android.meshprovisioner.transport.ConfigDefaultTtlStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigModelAppBind;
import no.nordicsemi.android.meshprovisioner.transport.ConfigModelAppStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigModelPublicationStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigModelSubscriptionStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigNetworkTransmitSet;
import no.nordicsemi.android.meshprovisioner.transport.ConfigNetworkTransmitStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigNodeResetStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigProxyStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigRelayStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigSigModelAppGet;
import no.nordicsemi.android.meshprovisioner.transport.ConfigSigModelAppList;
import no.nordicsemi.android.meshprovisioner.transport.Element;
import no.nordicsemi.android.meshprovisioner.transport.GenericLevelStatus;
import no.nordicsemi.android.meshprovisioner.transport.GenericOnOffSet;
import no.nordicsemi.android.meshprovisioner.transport.GenericOnOffStatus;
import no.nordicsemi.android.meshprovisioner.transport.MeshMessage;
import no.nordicsemi.android.meshprovisioner.transport.MeshModel;
import no.nordicsemi.android.meshprovisioner.transport.ProvisionedMeshNode;
import no.nordicsemi.android.meshprovisioner.transport.ProxyConfigFilterStatus;
import no.nordicsemi.android.meshprovisioner.transport.VendorModelMessageStatus;
import no.nordicsemi.android.meshprovisioner.utils.MeshAddress;

import org.eclipse.paho.mqttsn.gateway.client.utils.ProvisionerStates;
import org.eclipse.paho.mqttsn.gateway.client.viewmodels.ProvisioningStatusLiveData;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

/**
 * Works through a MeshNodeServer, which supplies the current node, the live data, disconnect and
 * node updates. Outgoing messages are built as MeshMessage objects and handed to
 * MeshManagerApi.createMeshPdu.
 */
public class MeshModelServer {
    private static final String TAG = "MeshModelServer";

    /**
     * 1000 * 4 = 4000 ms. If no matching on/off acknowledgement cancels the timeout runnable
     * within this time, the command is sent again.
     */
    private static final long MODEL_PROCESS_TIME_OUT = 1000 * 4;

    private MeshNetwork mMeshNetwork;
    private ProvisionedMeshNode mProvisionedMeshNode;
    /**
     * True selects the configuration chain over the plain on/off command. It is cleared on
     * disconnect, when the provisioner has no address, and once the network transmit status
     * arrives.
     */
    private boolean mSetupProvisionedNode;
    /**
     * Each flag is set to true when its step's status arrives during setup.
     */
    private boolean mIsCompositionDataReceived, mIsDefaultTtlReceived, mIsAppKeyAddCompleted,
            mIsModelAppBindCompleted, mIsNetworkRetransmitSetCompleted;

    private MeshManagerApi mMeshManagerApi;
    private MeshNodeServer mMeshNodeServer;
    private MutableLiveData<ProvisionedMeshNode> mProvisionedMeshNodeLiveData;
    private ProvisioningStatusLiveData mProvisioningStateLiveData;

    /**
     * Every delayed send, delayed disconnect and timeout goes through this one queue, so
     * removeCallbacksAndMessages(null) cancels all of them at once.
     */
    private Handler mHandler;

    public MeshModelServer(final MeshNodeServer meshNodeServer, final MeshManagerApi meshManagerApi) {
        this.mMeshNodeServer = meshNodeServer;
        this.mMeshManagerApi = meshManagerApi;
        this.mProvisionedMeshNodeLiveData = meshNodeServer.getProvisionedMeshNodeLiveData();
        this.mProvisioningStateLiveData = this.mMeshNodeServer.getProvisioningState();
        // The no-argument Handler binds to the Looper of the constructing thread, so this object
        // must be created on a thread that has one, and every posted action runs there.
        mHandler = new Handler();
    }

    /**
     * Treats appKeyIdx as a position in the node's added-key list, reads that NodeKey's key index,
     * and returns the network ApplicationKey with the same index. It returns null if the list is
     * null or too short, if the network has no key list, or if no key matches. Example: appKeyIdx
     * 0 needs at least one added key; if that key's index is 3, the network key with getKeyIndex()
     * == 3 is returned.
     */
    private ApplicationKey getAppKey(ProvisionedMeshNode node, int appKeyIdx) {
        List<NodeKey> appKeyList = node.getAddedAppKeys();
        ApplicationKey appKey = null;
        if (appKeyList != null && appKeyList.size() >= (appKeyIdx + 1)) {
            int appIdx = appKeyList.get(appKeyIdx).getIndex();
            // mMeshNetwork is only set through setMeshNetwork, so that must run before this is
            // reached.
            List<ApplicationKey> meshAppKeys = mMeshNetwork.getAppKeys();
            if (meshAppKeys == null) return null;
            for (ApplicationKey key : meshAppKeys) {
                if (key.getKeyIndex() == appIdx) {
                    appKey = key;
                    break;
                }
            }
        }
        return appKey;
    }

    /**
     * Runs modelProcess with no start delay, which sends the command again and re-arms this same
     * runnable. The retry therefore repeats every 4000 ms until a matching acknowledgement removes
     * it, the handler is cleared, or modelProcess finds nothing to do.
     */
    private final Runnable mModelProcessTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            GatewayLogger.log(GatewayLogger.fromPriority(Log.INFO),"MMS model process timeout");
            modelProcess(false);
        }
    };

    /**
     * firstDelay true gives a 1000 ms pause before the command, and false sends it at once. The
     * node is re-read from MeshNodeServer on every call.
     */
    public void modelProcess(boolean firstDelay) {
        int startDelay = 0;
        if (firstDelay) startDelay = 1000;
        mProvisionedMeshNode = mMeshNodeServer.getProvisionedMeshNode();
        // Nothing is sent, scheduled or disconnected when there is no current node or when
        // isNetworkID() returns true.
        if (mProvisionedMeshNode != null && !mMeshNodeServer.isNetworkID()) {
            final ApplicationKey appKey = getAppKey(mProvisionedMeshNode, 0);
            // The on/off message cannot be built without the node's first app key, so the
            // connection is dropped instead.
            if (appKey == null) {
                GatewayLogger.log(GatewayLogger.fromPriority(Log.VERBOSE),"MMS modelProcess: no node app key found, disconnect");
                mMeshNodeServer.disconnect();
                return;
            }
            mHandler.postDelayed(() -> {
                // The finder state is evaluated when the delayed action runs, not when it is
                // scheduled. It is true only if this node is the finder node and finding is
                // enabled.
                final boolean state = (mProvisionedMeshNode == mMeshManagerApi.getFinderNode()) && mMeshManagerApi.getFinderEnabled();
                final GenericOnOffSet onOff = new GenericOnOffSet(appKey, state,
                        mProvisionedMeshNode.getSequenceNumber(), 0, 0, 0);
                final int add = mProvisionedMeshNode.getUnicastAddress();
                GatewayLogger.log(GatewayLogger.fromPriority(Log.DEBUG),"MMS finder cmd " + state + " to " + mProvisionedMeshNode.getUuid());
                mMeshManagerApi.createMeshPdu(add, onOff);
                // Removing before posting keeps at most one pending timeout, even when
                // modelProcess is called repeatedly.
                mHandler.removeCallbacks(mModelProcessTimeoutRunnable);
                mHandler.postDelayed(mModelProcessTimeoutRunnable,MODEL_PROCESS_TIME_OUT);
            }, startDelay);
            // disconnect any non-finder node after applying the command
            if (mProvisionedMeshNode != mMeshManagerApi.getFinderNode() || !mMeshManagerApi.getFinderEnabled()) {
                mHandler.postDelayed(() -> {
                    GatewayLogger.log(GatewayLogger.fromPriority(Log.VERBOSE), "MMS modelProcess: disconnect");
                    mMeshNodeServer.disconnect();
                }, startDelay + 500);
            }
        }
    }

    /**
     * Leaves setup mode and drops every pending post, including the retry timeout, so nothing
     * fires against a connection that is gone.
     */
    public void onDeviceDisconnected() {
        Log.v(TAG, "Disconnected");
        setSetupProvisionedNode(false);
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Called once the link is usable. In setup mode it starts configuration with a key-binding
     * query; otherwise it goes straight to the on/off command after the 1000 ms start delay.
     */
    public void onDeviceReady() {
        mProvisionedMeshNode = mMeshNodeServer.getProvisionedMeshNode();
        if (mSetupProvisionedNode) {
            // Configuration messages are only sent when the selected provisioner has an address.
            // Otherwise setup ends at once and PROVISIONER_UNASSIGNED is reported.
            if (mMeshNetwork.getSelectedProvisioner().getProvisionerAddress() != null) {
                GatewayLogger.log(GatewayLogger.fromPriority(Log.DEBUG), "MMS model cfg verifying " + mProvisionedMeshNode.getUuid());
                // After 1000 ms, asks the node's primary element (its unicast address) which app
                // keys are bound to model 0x1000. The ConfigSigModelAppList reply decides between
                // a shortcut and the full chain.
                mHandler.postDelayed(() -> {
                    final ConfigSigModelAppGet configSigModelAppGet = new ConfigSigModelAppGet(
                            mProvisionedMeshNode.getUnicastAddress(), (short) 0x1000);
                    mMeshManagerApi.createMeshPdu(mProvisionedMeshNode.getUnicastAddress(), configSigModelAppGet);
                }, 1000L);
            } else {
                // selected provisioner has no address assigned
                mSetupProvisionedNode = false;
                mMeshNodeServer.getProvisioningState().onMeshNodeStateUpdated(ProvisionerStates.PROVISIONER_UNASSIGNED);
                mMeshNodeServer.clearExtendedMeshNode();
            }
        } else {
            modelProcess(true);
        }
    }

    /**
     * Runs after an outgoing message to dst has been processed. Any known dst becomes the current
     * node, but live data and state are updated only in setup mode, one state per configuration
     * message type. Unknown destinations are ignored.
     */
    public void onMeshMessageProcessed(int dst, MeshMessage meshMessage) {
        ProvisionedMeshNode node = mMeshNetwork.getNode(dst);
        if(node != null) {
            mProvisionedMeshNode = node;
            if (meshMessage instanceof ConfigCompositionDataGet) {
                if (mSetupProvisionedNode) {
                    mProvisionedMeshNodeLiveData.postValue(node);
                    mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.COMPOSITION_DATA_GET_SENT);
                }
            } else if (meshMessage instanceof ConfigDefaultTtlGet) {
                if (mSetupProvisionedNode) {
                    mProvisionedMeshNodeLiveData.postValue(node);
                    mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.SENDING_DEFAULT_TTL_GET);
                }
            } else if (meshMessage instanceof ConfigAppKeyAdd) {
                if (mSetupProvisionedNode) {
                    mProvisionedMeshNodeLiveData.postValue(node);
                    mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.SENDING_APP_KEY_ADD);
                }
            } else if (meshMessage instanceof ConfigModelAppBind) {
                if (mSetupProvisionedNode) {
                    mProvisionedMeshNodeLiveData.postValue(node);
                    mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.SENDING_MODEL_APP_BIND);
                }
            } else if (meshMessage instanceof ConfigNetworkTransmitSet) {
                if (mSetupProvisionedNode) {
                    mProvisionedMeshNodeLiveData.postValue(node);
                    mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.SENDING_NETWORK_TRANSMIT_SET);
                }
            }
        }
    }

    /**
     * Dispatches replies by message type. Replies from addresses that are not nodes of the network
     * are dropped. Setup branches schedule the next configuration request; other branches mostly
     * refresh the stored node through updateNode.
     */
    public void onMeshMessageReceived(int src, MeshMessage meshMessage) {
        final ProvisionedMeshNode node = mMeshNetwork.getNode(src);
        if(node != null) {
            // A proxy filter status makes the sending node the current and selected node.
            if (meshMessage instanceof ProxyConfigFilterStatus) {
                mProvisionedMeshNode = node;
                setSelectedMeshNode(node);
                final ProxyConfigFilterStatus proxyConfigFilterStatus = (ProxyConfigFilterStatus) meshMessage;
                final int src1 = proxyConfigFilterStatus.getSrc();
                Log.v(TAG, "Proxy configuration source: " + MeshAddress.formatAddress(proxyConfigFilterStatus.getSrc(), false));
            } else if (meshMessage instanceof ConfigSigModelAppList) {
                final ConfigSigModelAppList status = (ConfigSigModelAppList) meshMessage;
                if (mSetupProvisionedNode) {
                    GatewayLogger.log(GatewayLogger.fromPriority(Log.DEBUG), "MMS model cfg:" + node.getUuid() +
                            " stat:" + status.getStatusCodeName() + " idx:" + status.getKeyIndexes());
                    // The shortcut needs all of the following: a successful status, a reply from
                    // the primary element about model 0x1000, and at least one bound key. The
                    // node's added-key list is then replaced by the reported indexes, so
                    // getAppKey(node, 0) finds the first bound key, and the command is sent
                    // without full configuration.
                    if (status.isSuccessful() && status.getElementAddress() == node.getUnicastAddress() &&
                            status.getModelIdentifier() == 0x1000 && !status.getKeyIndexes().isEmpty()) {
                        List<NodeKey> keyIndexList = new ArrayList<>();
                        for (int k : status.getKeyIndexes()) keyIndexList.add(new NodeKey(k, false));
                        node.setAddedAppKeys(keyIndexList);
                        modelProcess(true);
                    } else {
                        Log.d(TAG, "ConfigSigModelAppList status: " +
                                status.getStatusCodeName() + " app key bind is " + !status.getKeyIndexes().isEmpty());
                        // Otherwise full configuration starts 500 ms later with a composition data
                        // request to the current node.
                        mHandler.postDelayed(() -> {
                            final ConfigCompositionDataGet compositionDataGet = new ConfigCompositionDataGet();
                            mMeshManagerApi.createMeshPdu(mProvisionedMeshNode.getUnicastAddress(), compositionDataGet);
                        }, 500L);
                    }
                } else {
                    // Outside setup mode the reply only refreshes the stored node.
                    mMeshNodeServer.updateNode(node);
                }
            } else if (meshMessage instanceof ConfigCompositionDataStatus) {
                final ConfigCompositionDataStatus status = (ConfigCompositionDataStatus) meshMessage;
                if (mSetupProvisionedNode) {
                    mIsCompositionDataReceived = true;
                    mProvisionedMeshNodeLiveData.postValue(node);
                    mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.COMPOSITION_DATA_STATUS_RECEIVED);
                    // Each step waits before sending the next request: 500 ms here, then 1500 ms
                    // for the app key and bind steps.
                    mHandler.postDelayed(() -> {
                        final ConfigDefaultTtlGet configDefaultTtlGet = new ConfigDefaultTtlGet();
                        mMeshManagerApi.createMeshPdu(node.getUnicastAddress(), configDefaultTtlGet);
                    }, 500L);
                } else {
                    mMeshNodeServer.updateNode(node);
                }
            } else if (meshMessage instanceof ConfigDefaultTtlStatus) {
                final ConfigDefaultTtlStatus status = (ConfigDefaultTtlStatus) meshMessage;
                if (mSetupProvisionedNode) {
                    mIsDefaultTtlReceived = true;
                    mProvisionedMeshNodeLiveData.postValue(node);
                    mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.DEFAULT_TTL_STATUS_RECEIVED);
                    mHandler.postDelayed(() -> {
                        // Uses the network's first application key and the network key at the list
                        // position equal to the node's first added net key index. For example, a
                        // net key index of 0 selects getNetKeys().get(0).
                        final ApplicationKey applicationKey = mMeshNetwork.getAppKeys().get(0);
                        final int index = node.getAddedNetKeys().get(0).getIndex();
                        final NetworkKey networkKey = mMeshNetwork.getNetKeys().get(index);
                        final ConfigAppKeyAdd configAppKeyAdd = new ConfigAppKeyAdd(networkKey, applicationKey);
                        mMeshManagerApi.createMeshPdu(node.getUnicastAddress(), configAppKeyAdd);
                    }, 1500L);
                } else {
                    mMeshNodeServer.updateNode(node);
                }
            } else if (meshMessage instanceof ConfigAppKeyStatus) {
                final ConfigAppKeyStatus status = (ConfigAppKeyStatus) meshMessage;
                if (mSetupProvisionedNode) {
                    // On a failed app key add the code only logs. No next step is scheduled and
                    // setup mode stays on.
                    if (status.isSuccessful()) {
                        mIsAppKeyAddCompleted = true;
                        mProvisionedMeshNodeLiveData.postValue(node);
                        mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.APP_KEY_STATUS_RECEIVED);
                        // Elements are keyed by address, so the unicast address selects the
                        // primary element; its models are keyed by model id.
                        final Element element = node.getElements().get(node.getUnicastAddress());
                        if (element != null) {
                            final MeshModel model = element.getMeshModels().get((int)0x1000);
                            if (model != null) {
                                mHandler.postDelayed(() -> {
                                    final ConfigModelAppBind configModelAppBind = new ConfigModelAppBind(element.getElementAddress(),
                                            model.getModelId(), mMeshNetwork.getAppKeys().get(0).getKeyIndex());
                                    mMeshManagerApi.createMeshPdu(node.getUnicastAddress(), configModelAppBind);
                                }, 1500L);
                                // Returning here keeps the bind path from also scheduling the
                                // transmit-set fallback below.
                                return;
                            }
                        }
                        // Reached when there is no primary element or no model 0x1000. Binding is
                        // skipped and the chain moves on to the network transmit set.
                        GatewayLogger.log(GatewayLogger.fromPriority(Log.INFO),"MMS : no GenericOnOff model found");
                        mHandler.postDelayed(() -> {
                            //Continue with transmission count
                            final ConfigNetworkTransmitSet configNetworkTransmitSet = new ConfigNetworkTransmitSet(2, 1);
                            mMeshManagerApi.createMeshPdu(node.getUnicastAddress(), configNetworkTransmitSet);
                        }, 1500);
                    } else {
                        GatewayLogger.log(GatewayLogger.fromPriority(Log.WARN),"MMS ConfigAppKeyStatus:" + status.getStatusCodeName());
                    }
                } else {
                    mMeshNodeServer.updateNode(node);
                }
            } else if (meshMessage instanceof ConfigModelAppStatus) {
                final ConfigModelAppStatus status = (ConfigModelAppStatus) meshMessage;
                if (mSetupProvisionedNode) {
                    GatewayLogger.log(GatewayLogger.fromPriority(Log.DEBUG), "MMS model cfg finished " + node.getUuid() +
                            " stat:" + status.getStatusCodeName());
                    // A failed bind is only logged, which ends the chain with setup mode still on.
                    if (status.isSuccessful()) {
                        mIsModelAppBindCompleted = true;
                        mProvisionedMeshNodeLiveData.postValue(node);
                        mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.MODEL_APP_STATUS_RECEIVED);
                        mHandler.postDelayed(() -> {
                            //Continue with transmission count
                            final ConfigNetworkTransmitSet configNetworkTransmitSet = new ConfigNetworkTransmitSet(2, 1);
                            mMeshManagerApi.createMeshPdu(node.getUnicastAddress(), configNetworkTransmitSet);
                        }, 1500);
                    } else {
                        GatewayLogger.log(GatewayLogger.fromPriority(Log.WARN),"MMS ConfigModelAppStatus:" + status.getStatusCodeName());
                    }
                } else {
                    mMeshNodeServer.updateNode(node);
                }
            } else if (meshMessage instanceof ConfigNetworkTransmitStatus) {
                // The last setup step clears setup mode before calling modelProcess, so later
                // replies take the normal path. The command is then sent after the 1000 ms delay.
                if (mSetupProvisionedNode) {
                    mSetupProvisionedNode = false;
                    mIsNetworkRetransmitSetCompleted = true;
                    mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.NETWORK_TRANSMIT_STATUS_RECEIVED);
                    modelProcess(true);
                } else {
                    mMeshNodeServer.updateNode(node);
                    final ConfigNetworkTransmitStatus status = (ConfigNetworkTransmitStatus) meshMessage;
                }
            } else if (meshMessage instanceof ConfigModelAppStatus) {
                if (mMeshNodeServer.updateNode(node)) {
                    final ConfigModelAppStatus status = (ConfigModelAppStatus) meshMessage;
                    Element element = node.getElements().get(status.getElementAddress());
                    node.getElements().containsKey(status.getElementAddress());
                }
            } else if (meshMessage instanceof ConfigModelPublicationStatus) {
                // These branches act on the status only when updateNode reports true.
                if (mMeshNodeServer.updateNode(node)) {
                    final ConfigModelPublicationStatus status = (ConfigModelPublicationStatus) meshMessage;
                    node.getElements().containsKey(status.getElementAddress());
                }
            } else if (meshMessage instanceof ConfigModelSubscriptionStatus) {
                if (mMeshNodeServer.updateNode(node)) {
                    final ConfigModelSubscriptionStatus status = (ConfigModelSubscriptionStatus) meshMessage;
                    node.getElements().containsKey(status.getElementAddress());
                }
            } else if (meshMessage instanceof ConfigNodeResetStatus) {
                // After a node reset, the BLE manager is told a cache clear is needed and the node
                // list is reloaded.
                mMeshNodeServer.getBleMeshManager().setClearCacheRequired();
                final ConfigNodeResetStatus status = (ConfigNodeResetStatus) meshMessage;
                mMeshNodeServer.loadNodes();
            } else if (meshMessage instanceof ConfigRelayStatus) {
                // Relay and proxy status replies only refresh the stored node.
                mMeshNodeServer.updateNode(node);
            } else if (meshMessage instanceof ConfigProxyStatus) {
                mMeshNodeServer.updateNode(node);
            } else if (meshMessage instanceof GenericOnOffStatus) {
                if (mMeshNodeServer.updateNode(node)) {
                    final GenericOnOffStatus status = (GenericOnOffStatus) meshMessage;
                    // The acknowledged state is compared with the state the current node should
                    // have now. A match cancels the retry and, if that state is true, reports the
                    // finder as connected. A mismatch is logged and leaves the timeout armed, so
                    // the command is sent again.
                    final boolean b = (mProvisionedMeshNode == mMeshManagerApi.getFinderNode()) && mMeshManagerApi.getFinderEnabled();
                    GatewayLogger.log(GatewayLogger.fromPriority(Log.DEBUG),"MMS finder cmd ack " + status.getPresentState() + " from " + mProvisionedMeshNode.getUuid());
                    if (status.getPresentState() == b) {
                        mHandler.removeCallbacks(mModelProcessTimeoutRunnable);
                        if (b) mMeshNodeServer.sendFinderConnected(true);
                    } else {
                        GatewayLogger.log(GatewayLogger.fromPriority(Log.INFO), "MMS finder cmd ack mismatch " + mProvisionedMeshNode.getUuid() + " " +
                                mMeshManagerApi.getFinderNode().getUuid() + " " + mMeshManagerApi.getFinderEnabled());
                    }
                }
            } else if (meshMessage instanceof GenericLevelStatus) {
                // Level and vendor status replies only refresh the stored node.
                mMeshNodeServer.updateNode(node);
            } else if (meshMessage instanceof VendorModelMessageStatus) {
                mMeshNodeServer.updateNode(node);
            }
        }
    }

    /**
     * Cancels every pending post, including the retry timeout, without changing setup mode the way
     * onDeviceDisconnected does.
     */
    public void removeCallbacks() {
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Must be called before onDeviceReady or either message callback, because they read the
     * network.
     */
    public void setMeshNetwork(MeshNetwork meshNetwork) {
        this.mMeshNetwork = meshNetwork;
    }

    /**
     * Delegates the selection to MeshNodeServer.
     */
    void setSelectedMeshNode(ProvisionedMeshNode node) {
        mMeshNodeServer.setSelectedMeshNode(node);
    }

    /**
     * Setting this to true before the node is ready makes the next onDeviceReady run the
     * configuration path instead of sending the on/off command.
     */
    public void setSetupProvisionedNode(boolean state) {
        mSetupProvisionedNode = state;
    }

}

package org.eclipse.paho.mqttsn.gateway.core;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import org.eclipse.paho.mqttsn.gateway.client.ClientInterface;
import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessageId;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPublish;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsConnack;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsConnect;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsDisconnect;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsInterface;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPingResp;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPublish;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsRegack;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsRegister;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsWillMsg;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsWillMsgReq;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsWillTopic;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsWillTopicReq;
import org.eclipse.paho.mqttsn.gateway.timer.TimerService;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

/**
 * The MQTT-SN session of one mesh device. It answers CONNECT (asking for the will when the client
 * has one), REGISTER and PINGREQ, and forwards the client's publishes to the broker: registered
 * (normal) topic ids here, predefined ids and short names through the GatewayMsgHandler. When the
 * link is lost, the client's will is published.
 */
public class BLEClientMsgHandler extends MsgHandler {

    private final BluetoothDevice device;
    private ClientInterface clientInterface;
    private OnHandlerEventListener listener;
    private TimerService timer;
    private TopicMappingTable topicIdMappingTable;
    private int nextTopicId;
    private String clientId;
    private String willTopic;
    private int willQoS;
    private boolean willRetain;
    private byte[] willMsg;

    public BLEClientMsgHandler(BluetoothDevice device) {
        this.device = device;
    }

    @Override
    public void initialize(Context appContext) {
        timer = TimerService.getInstance();
        topicIdMappingTable = new TopicMappingTable();
        topicIdMappingTable.initialize();
        nextTopicId = GWParameters.getPredfTopicIdSize() + 1;
    }

    public void registerListener(OnHandlerEventListener listener) {
        this.listener = listener;
    }

    public void setClientInterface(ClientInterface clientInterface) {
        this.clientInterface = clientInterface;
    }

    @Override
    public void handleMqttsMessage(MqttsMessage msg) {
        switch (msg.getMsgType()) {
            case MqttsInterface.CONNECT:
                MqttsConnect connect = (MqttsConnect) msg;
                clientId = connect.getClientId();
                willTopic = null;
                willMsg = null;
                GatewayLogger.log(GatewayLogger.INFO, "BCH CONNECT from " + clientId);
                if (connect.isWill()) {
                    send(new MqttsWillTopicReq());
                    timer.register(device, ControlMessage.WAITING_WILLTOPIC_TIMEOUT, GWParameters.getKeepAlivePeriod());
                } else {
                    send(new MqttsConnack(0));
                }
                break;
            case MqttsInterface.WILLTOPIC:
                MqttsWillTopic topic = (MqttsWillTopic) msg;
                timer.unregister(device, ControlMessage.WAITING_WILLTOPIC_TIMEOUT);
                willTopic = topic.getWillTopic();
                willQoS = topic.getQos();
                willRetain = topic.isRetain();
                send(new MqttsWillMsgReq());
                timer.register(device, ControlMessage.WAITING_WILLMSG_TIMEOUT, GWParameters.getKeepAlivePeriod());
                break;
            case MqttsInterface.WILLMSG:
                timer.unregister(device, ControlMessage.WAITING_WILLMSG_TIMEOUT);
                willMsg = ((MqttsWillMsg) msg).getWillMsg();
                send(new MqttsConnack(0));
                break;
            case MqttsInterface.REGISTER:
                MqttsRegister register = (MqttsRegister) msg;
                int topicId = topicIdMappingTable.getTopicId(register.getTopicName());
                if (topicId == 0) {
                    topicId = nextTopicId++;
                    topicIdMappingTable.assignTopicId(topicId, register.getTopicName());
                }
                send(new MqttsRegack(topicId, register.getMsgId(), 0));
                break;
            case MqttsInterface.PUBLISH:
                handlePublish((MqttsPublish) msg);
                break;
            case MqttsInterface.PINGREQ:
                send(new MqttsPingResp());
                break;
            case MqttsInterface.DISCONNECT:
                willTopic = null;
                send(new MqttsDisconnect());
                break;
            case MqttsInterface.SEARCHGW:
                gatewayHandler().handleMqttsMessage(msg);
                break;
            default:
                GatewayLogger.log(GatewayLogger.DEBUG, "BCH MQTT-SN message type " + msg.getMsgType() + " not handled");
        }
    }

    /**
     * A publish on an unregistered topic id is refused (return code 2, invalid topic id), one the
     * broker link failed to take with return code 1 (congestion), so the client tries again later.
     */
    private void handlePublish(MqttsPublish publish) {
        int returnCode = 0;
        if (publish.getTopicIdType() == 0) {
            String topicName = topicIdMappingTable.getTopicName(publish.getTopicId());
            if (topicName == null) {
                send(new MqttsPuback(publish.getTopicId(), publish.getMsgId(), 2));
                return;
            }
            if (!sendToBroker(topicName, publish.getData(), publish.getQos(), publish.isRetain())) {
                returnCode = 1;
            }
        } else {
            gatewayHandler().handleMqttsMessage(publish);
        }
        if (publish.getQos() == 1) {
            send(new MqttsPuback(publish.getTopicId(), publish.getMsgId(), returnCode));
        }
    }

    private GatewayMsgHandler gatewayHandler() {
        return GatewayMsgHandler.getInstance(GWParameters.getGatewayAddress());
    }

    private boolean sendToBroker(String topicName, byte[] data, int qos, boolean retain) {
        MqttPublish publish = new MqttPublish();
        publish.setTopicName(topicName);
        publish.setMsgId(MqttMessageId.getMsgId());
        publish.setQos(Math.max(qos, 0));
        publish.setRetain(retain);
        publish.setPayload(data);
        try {
            gatewayHandler().getBrokerInterface().sendMsg(publish);
            return true;
        } catch (MqttsException e) {
            GatewayLogger.log(GatewayLogger.ERROR, "BCH publish to broker failed: " + e.getMessage());
            return false;
        }
    }

    private void send(MqttsMessage msg) {
        if (clientInterface != null) {
            clientInterface.sendMsg(device, msg);
        }
    }

    @Override
    public void handleMqttMessage(MqttMessage item) {
        GatewayLogger.log(GatewayLogger.DEBUG, "BCH MQTT message type " + item.getMsgType() + " not forwarded");
    }

    @Override
    public void handleControlMessage(ControlMessage msg) {
        switch (msg.getMsgType()) {
            case ControlMessage.WAITING_WILLTOPIC_TIMEOUT:
            case ControlMessage.WAITING_WILLMSG_TIMEOUT:
                timer.unregister(device, msg.getMsgType());
                GatewayLogger.log(GatewayLogger.WARN, "BCH will of " + clientId + " not received in time");
                willTopic = null;
                break;
            case ControlMessage.SN_CLIENT_LOST:
                if (willTopic != null && willMsg != null) {
                    sendToBroker(willTopic, willMsg, willQoS, willRetain);
                }
                timer.unregister(device);
                BLEDispatcher.getInstance().removeHandler(device);
                break;
            case ControlMessage.SHUT_DOWN:
            case ControlMessage.SHUT_DOWN_LAST:
                timer.unregister(device);
                if (msg.getMsgType() == ControlMessage.SHUT_DOWN_LAST && listener != null) {
                    listener.onCommandEvent(OnHandlerEventListener.ActivityEvent.SHUTDOWNSNCLIENT);
                }
                break;
            default:
                break;
        }
    }
}

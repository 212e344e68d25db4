/*
 * Runs the gateway side of a control protocol carried over MQTT. It builds the gateway's
 * subscription topics and subscribes to them one at a time, moving on at each SUBACK. It routes
 * incoming PUBLISH messages by topic to handlers for commands, data-transfer acks, last-will
 * notices, provisioning and certificate renewal, and it publishes reports, renew requests and
 * provisioning messages. Every outgoing message passes through sendMqttMessage, which buffers it
 * for up to five minutes and asks the dispatcher to connect while the gateway handler reports no
 * connection. initSubscribeComplete later flushes that buffer. QoS 1 and 2 publishes are tracked
 * by message id in a table that a timer task ages in two passes, and initialize must run before
 * any publish is sent or any PUBREL is handled.
 */
package org.eclipse.paho.mqttsn.gateway.core;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.eclipse.paho.mqttsn.gateway.GatewayHealthStatus;
import org.eclipse.paho.mqttsn.gateway.broker.tcp.TCPBrokerInterface;
import org.eclipse.paho.mqttsn.gateway.client.utils.Utils;
import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.Message;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.GwMqcpCmdReq;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.GwMqcpDataXfer;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.GwMqcpRenewReq;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.GwMqcpRenewRsp;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.MqcpGwCmdExe;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.MqcpGwDataXferAck;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.MqcpMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.WearMqcpLwt;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessageId;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPubRel;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPublish;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttSuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttSubscribe;
import org.eclipse.paho.mqttsn.gateway.messages.pi.GwHousehold;
import org.eclipse.paho.mqttsn.gateway.messages.pi.GwProvision;
import org.eclipse.paho.mqttsn.gateway.messages.pi.PiGwProvision;
import org.eclipse.paho.mqttsn.gateway.messages.pi.PiMessage;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.json.JSONObject;

public class MqcpMsgHandler {
    /**
     * QoS level given to every MQCP message object built here; publishes that take their QoS from
     * those objects use it too.
     */
    private static final int DEFAULT_QOS = 2;
    private static final int MSG_TIMEOUT = 1000;
    private static MqcpMsgHandler instance = null;
    /**
     * Wall-clock milliseconds of the last sendMqcpDataMessage call. Zero means no report has been
     * sent yet, so scheduleMqcpDataMessage skips its cadence check.
     */
    private long lastReport = 0;
    /**
     * Report cadence in seconds; scheduleMqcpDataMessage multiplies it by 1000, so 3600 allows at
     * most one report per hour.
     */
    private long reportCadence = 3600;

    /**
     * Topics built by getInstance for the current client id; the entry at index nSubscribeTopics
     * is the next one to subscribe.
     */
    private Vector<String> subscribeTopics = new Vector<String>();
    /**
     * Topic count recorded by getInstance; when the SUBACK count reaches it, handleSubAck starts
     * the expiry timer.
     */
    private int nInitMqcpGwTopics = 0;
    /**
     * Topic count captured by initialize; the subscription chain stops and initSubscribeComplete
     * runs when the SUBACK count reaches it.
     */
    private int nInitSubscribeTopics = 0;
    /**
     * SUBACKs matched since the last initialize, which resets it to zero; it doubles as the index
     * of the next topic to subscribe.
     */
    private int nSubscribeTopics = 0;
    /**
     * Message id of the most recent SUBSCRIBE; only a SUBACK carrying this id advances the chain.
     */
    private int waitingForSubAckId = 0;

    private TCPBrokerInterface brokerInterface = null;
    private GatewayMsgHandler gatewayMsgHandler = null;
    private Timer timer = null;
    private GWDispatcher gwDispatcher = GWDispatcher.getInstance();
    /**
     * Set when a report came due while disconnected, so that initSubscribeComplete sends it after
     * reconnecting; sendMqcpDataMessage clears it once a report is published.
     */
    private boolean mqcpDataMessageIsDue = false;
    private Context appContext;

    /**
     * Publishes keyed by message id: outgoing QoS 1/2 publishes, and incoming QoS 2 publishes held
     * until their PUBREL. The table object is also the lock shared with the timer task.
     */
    private Hashtable<Integer, MqttPublish> qos2MessageTable;
    /**
     * Ids that were present in the table at the last timer run; the next run deletes them unless
     * they were released or refreshed in between.
     */
    private Vector<Integer> qos2MessageExpiringVector;
    private MqcpTimerTask mqcpMsgTimerTask;
    private Thread subscribingThread;
    private String clientId;

    /**
     * Buffered outgoing message paired with its enqueue time in epoch seconds, which
     * validateBufferedMqttMessage uses for expiry.
     */
    private class MQTTMsg {
        private Long timeStamp;
        private MqttMessage message;

        MQTTMsg(Long timeStamp, MqttMessage message)
        {
            this.timeStamp = timeStamp;
            this.message = message;
        }
    }

    /**
     * Buffer lifetime in seconds (5*60 = 300), compared against timestamps that are also in
     * seconds.
     */
    private final Long MQTTMsgExpiration = 5*60L;

    /**
     * Messages held while disconnected; every access synchronizes on the list itself.
     */
    private ArrayList<MQTTMsg> mqttMessagesToSend = new ArrayList<MQTTMsg>();

    /**
     * Two-pass expiry: each run first deletes the ids marked by the previous run, then marks every
     * id still in the table. An entry therefore lives between one and two timer periods. For
     * example, id 7 stored after run N is marked at run N+1 and deleted at run N+2 unless a PUBREL
     * or a fresh copy removes the mark first.
     */
    public class MqcpTimerTask extends TimerTask {

        @Override
        public void run() {
            // Locking the table keeps the sweep from interleaving with the inserts and removals in
            // handleMqcpMsg.
            synchronized (qos2MessageTable) {
                if (!qos2MessageExpiringVector.isEmpty()) {

                    for (Integer key : qos2MessageExpiringVector) {
                        qos2MessageTable.remove(key);
                    }
                    qos2MessageExpiringVector.clear();
                }

                if (!qos2MessageTable.isEmpty()) {
                    Set<Integer> qos2Keys = qos2MessageTable.keySet();
                    Iterator itr = qos2Keys.iterator();

                    while (itr.hasNext()) {
                        Integer msgId = (Integer) itr.next();
                        qos2MessageExpiringVector.add(msgId);
                    }
                }
            }
        }
    }

    /**
     * Creates the singleton lazily. It rebuilds the three topics only when a non-null client id
     * differs from the stored one, so repeated calls with the same id keep the current
     * subscription progress, and a null id leaves the topics untouched. The handler, broker
     * interface and context are replaced on every call. For example, a first call with id "gw1"
     * yields three topics and sets nInitMqcpGwTopics to 3.
     */
    public static synchronized MqcpMsgHandler getInstance(GatewayMsgHandler gatewayMsgHandler, String gwClientId, TCPBrokerInterface brokerInterface, Context context) {
        if (instance == null) {
            instance = new MqcpMsgHandler();
        }

        if (gwClientId != null &&
                ((instance.clientId == null) || (instance.clientId.compareTo(gwClientId) != 0))) {

            // Clearing first keeps topics of a previous client id out of the new subscription
            // chain.
            instance.subscribeTopics.removeAllElements();

            instance.subscribeTopics.add(String.format("/mqcp/gw/v1/data/%s", gwClientId));
            instance.subscribeTopics.add(String.format("/pi/gw/v1/cert/renew/%s", gwClientId));
            instance.subscribeTopics.add(String.format("/pi/gw/v1/provision/%s", gwClientId));
            instance.nInitMqcpGwTopics = instance.subscribeTopics.size();

            instance.clientId = gwClientId;
        }

        instance.gatewayMsgHandler = gatewayMsgHandler;
        instance.brokerInterface = brokerInterface;
        instance.appContext = context;
        return instance;
    }

    /**
     * Private so that the only instance comes from getInstance.
     */
    private MqcpMsgHandler() {
    }

    /**
     * Expired entries are pruned before the new message is stamped with the current time in
     * seconds and appended.
     */
    private void bufferMqttMessage(MqttMessage message)
    {
        synchronized (mqttMessagesToSend) {
            validateBufferedMqttMessage();

            mqttMessagesToSend.add(new MQTTMsg(System.currentTimeMillis()/1000, message));
        }
    }

    /**
     * Checks certificates twice: first against now, then against now plus the renew window. A
     * certificate already expired is only logged and returns without a renew request; only
     * certificates valid now but expiring inside the window trigger sendMqcpCertRenew. Any other
     * exception ends the check, including the NullPointerException a null list would raise, and an
     * empty list never triggers a renewal.
     */
    private void checkCertRenew() {
        boolean needRenew = false;
        Date now, future;
        Calendar cal;
        long renewWIndow = 0;
        List<X509Certificate> certs = brokerInterface.getClientCertList();
        try {
            for (X509Certificate cert : certs) {
                cert.checkValidity();
            }
         } catch (CertificateExpiredException e1) {
                GatewayLogger.log(3,"MMH checkCertRenew ." + e1.toString());
            return;
        } catch (Exception e) {
            GatewayLogger.log(5, "MMH checkCertRenew ." + e.toString());
            return;
        }

        cal = Calendar.getInstance();
        now = cal.getTime();
        // The 24L makes the product long. In int arithmetic a 25-day window (25 * 86,400,000 =
        // 2,160,000,000 ms) would exceed 2,147,483,647; a 30-day window adds 2,592,000,000 ms.
        renewWIndow = GWParameters.getRenewWindow()*24L*60*60*1000;
        future = new Date(now.getTime() + renewWIndow);
        try {
                for (X509Certificate cert : certs) {
                    cert.checkValidity(future);
                }
        } catch (CertificateExpiredException e) {
            GatewayLogger.log(4,
                              "Cert expires in " + GWParameters.getRenewWindow() + " days, start renew...");
            needRenew = true;

        } catch (Exception e) {
            GatewayLogger.log(5, "MMH checkValidity." + e.toString());
            return;
        }

        if (needRenew) {
            sendMqcpCertRenew();
        }
    }

    /**
     * Does nothing when Utils reports no network, so buffered messages wait for a later call.
     * Otherwise it queues a control message addressed to the broker on the dispatcher.
     */
    private void connectBroker() {
        if (!Utils.isNetworkConnected(appContext))
            return;

        ControlMessage controlMessage = new ControlMessage();
        controlMessage.setMsgType(11);

        Message message = new Message(brokerInterface.getAddress());
        message.setType(3);
        message.setControlMessage(controlMessage);

        gwDispatcher.putMessage(message);
    }

    /**
     * Sending on a fresh thread keeps the caller from blocking on broker I/O; the synchronized
     * modifier covers only starting the thread, not the send itself.
     */
    private synchronized void createMsgSendThread(final MqttPublish mqttPublish) {
        new Thread() {
            @Override
            public void run() {
                sendMqttMessage(mqttPublish);
            }
        }.start();
    }

    /**
     * Records the invalid-user flag on the broker interface in all cases. For a valid user it
     * joins the client certificate and the intermediate certificate into one buffer with a newline
     * byte between them, stores it, renews the connection and broadcasts the configuration. For
     * example, a 1200-byte certificate and a 900-byte intermediate give 2101 bytes, with the
     * newline at index 1200 and the intermediate starting at 1201.
     */
    private void handleCertRenewRsp(GwMqcpRenewRsp msg) {
        if (brokerInterface == null) {
            return;
        }

        brokerInterface.setInvalidUser(msg.getInvalidUser());
        if (!msg.getInvalidUser()) {
            byte [] cert = msg.getClientCert();
            byte [] ic = msg.getIntermediateCert();
            if (cert == null || ic == null)
            {
                GatewayLogger.log(5, "MMH handleCertRenewRsp invalid cert " + cert + " " + ic);
                return;
            }

            byte [] newCert = new byte [cert.length + ic.length + 1];
            System.arraycopy(cert, 0, newCert, 0, cert.length);
            newCert[cert.length]='\n';
            System.arraycopy(ic, 0, newCert, cert.length + 1, ic.length);

            GWParameters.setClientCert(newCert);
            // A negative window in the response keeps the current renew window.
            if (msg.getRenewWindow() >= 0) {
                GWParameters.setRenewWindow(msg.getRenewWindow());
            }
            brokerInterface.connectionRenew();
            JSONObject conf = new JSONObject();
            // conf is passed to readGatewayConfigParams and then broadcast as a string, so the
            // intent carries whatever that call put into it.
            GWParameters.readGatewayConfigParams(conf);
            Intent intent = new Intent("com.torvetia.mqttsn.config");
            // Setting the package limits delivery of this broadcast to this app's own components.
            intent.setPackage(appContext.getPackageName());
            intent.putExtra("com.torvetia.mqttsn.config", conf.toString());
            appContext.sendBroadcast(intent);

        }
    }

    /**
     * Only a positive ack cleans up the logger's backup; after a negative ack the backup stays in
     * place.
     */
    private void handleDataXferResp(MqcpGwDataXferAck msg) {
        if (msg.getAck())
        {
            GatewayLogger.cleanUpBackup();
        }
    }

    /**
     * A payload that fails to parse is logged and produces no broadcast. An authorized device is
     * broadcast with its id and address, a denied one with its id only.
     */
    private void processAuthorizationResponse(MqttPublish mqttMessage) {
        byte[] payload = mqttMessage.getPayload();
        PiGwProvision provisionMsg;

        try {
            provisionMsg = new PiGwProvision(payload);

        } catch (Exception e1) {
            GatewayLogger.log(5, e1.toString());
            return;
        }

        if (provisionMsg.isAuthorized()) {
            GatewayLogger.log(3, "MMH authorized: " + provisionMsg.getDeviceId());
            Intent intent = new Intent("NODE_AUTHORIZED_BY_PI");
            intent.putExtra("EXTRA_DEVICE", provisionMsg.getDeviceId());
            intent.putExtra("EXTRA_DATA", provisionMsg.getDeviceAddress());
            // LocalBroadcastManager delivers the intent only inside this process.
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

        } else {
            GatewayLogger.log(3, "MMH denied: " + provisionMsg.getDeviceId());
            Intent intent = new Intent("NODE_DENIED_BY_PI");
            intent.putExtra("EXTRA_DEVICE", provisionMsg.getDeviceId());
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }

    }

    /**
     * The template response is built only to get the expected topic for this client id. A payload
     * arriving on any other renew topic, such as one for another gateway id, is logged and
     * dropped.
     */
    private void processCertRenewRsp(MqttPublish mqttMessage) {
        MqcpMessage msg = new GwMqcpRenewRsp(clientId, false, DEFAULT_QOS);

        if (mqttMessage.getTopicName().equals(msg.getTopic())) {
            GatewayLogger.log(2, "MMH processCertRenewRsp  Topic - " + mqttMessage.getTopicName());
            handleCertRenewRsp(new GwMqcpRenewRsp(mqttMessage.getPayload(), DEFAULT_QOS));
        } else {
            GatewayLogger.log(5, "MMH processCertRenewRsp  Topic not match- " + mqttMessage.getTopicName() + "::" + msg.getTopic());
        }

    }

    /**
     * The expected topic comes from a command object built from the payload. Commands 1 through 5
     * get a positive ack and any other value a negative one, both on the command-request
     * template's topic and QoS. A mismatched topic, or a payload where no command is found, gets
     * no reply.
     */
    private void processCommand(MqttPublish mqttMessage) {
        MqcpGwCmdExe cmdMsg = new MqcpGwCmdExe(clientId, mqttMessage.getPayload(), DEFAULT_QOS);
        MqcpMessage ack = new GwMqcpCmdReq(clientId, (byte) 1, DEFAULT_QOS);

        if (mqttMessage.getTopicName().equals(cmdMsg.getTopic())) {
            if (cmdMsg.isFound()) {
                int c = cmdMsg.getCmd();
                switch (c) {
                case 1:
                    sendMqcpAckNackMessage(ack.getTopic(), ack.getQos(), true);
                    break;
                case 2:
                    sendMqcpAckNackMessage(ack.getTopic(), ack.getQos(), true);
                    break;
                case 3:
                    sendMqcpAckNackMessage(ack.getTopic(), ack.getQos(), true);
                    break;
                case 4:
                    sendMqcpAckNackMessage(ack.getTopic(), ack.getQos(), true);
                    break;
                case 5:
                    sendMqcpAckNackMessage(ack.getTopic(), ack.getQos(), true);
                    break;
                default:
                    sendMqcpAckNackMessage(ack.getTopic(), ack.getQos(), false);
                    break;
                }
            }
        }
    }

    /**
     * Only an exact topic match is handled. Each matching ack is followed by a certificate check,
     * so renewal is checked on every data-transfer ack.
     */
    private void processDataXfer(MqttPublish mqttMessage) {
        MqcpMessage msg = new MqcpGwDataXferAck(clientId, true, DEFAULT_QOS);
        if (mqttMessage.getTopicName().equals(msg.getTopic())) {
            handleDataXferResp(new MqcpGwDataXferAck(mqttMessage.getPayload(), DEFAULT_QOS));
            checkCertRenew();
        }
    }

    /**
     * The client id is the last topic segment: "/x/lwt/node7" gives "node7". The local variable
     * shadows the gateway's own clientId field. A flag of 0 is reported to the logger and
     * broadcast as a disconnect status for that client.
     */
    private void processLWT(MqttPublish mqttMessage) {
        String[] tokens = mqttMessage.getTopicName().split("/");
        String clientId = tokens[tokens.length - 1];

        WearMqcpLwt msg = new WearMqcpLwt(clientId, mqttMessage.getPayload(), DEFAULT_QOS);
        if (msg.getFlag()==0) {
            GatewayLogger.reportConnection(clientId, (byte) 3, (byte) 34);
            Intent intent = new Intent("com.torvetia.mqttsn.snconnection");
            intent.putExtra("com.torvetia.mqttsn.snclientid", clientId);
            intent.putExtra("com.torvetia.mqttsn.healthstatus", GatewayHealthStatus.BTDISCONNECT.name());
            appContext.sendBroadcast(intent);
        }
    }

    private void processRetainedHouseholdResponse(MqttPublish mqttMessage) {
        PiMessage piMessage;
        byte payload[] = mqttMessage.getPayload();
        try {
            piMessage = new PiGwProvision(payload);

        } catch (Exception e1) {
            GatewayLogger.log(5, e1.toString());
            return;
        }

        // Sign in node
        GatewayLogger.log(2, "processProvisioningAckMsg");
        Intent intent = new Intent("NODE_AUTHORIZED_BY_PI");
        intent.putExtra("EXTRA_DEVICE", piMessage.getDeviceId());
        intent.putExtra("EXTRA_DATA", piMessage.getDeviceAddress());
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * Each ack or nack gets a fresh message id; the payload comes from MqcpMessage.ackNackPayload
     * for the given flag.
     */
    private void sendMqcpAckNackMessage(String topic, int qos, boolean b) {
        MqttPublish mqttMessage = new MqttPublish();
        mqttMessage.setMsgId(MqttMessageId.getMsgId());
        mqttMessage.setQos(qos);
        mqttMessage.setTopicName(topic);
        mqttMessage.setPayload(MqcpMessage.ackNackPayload(b));
        sendMqttMessage(mqttMessage);
    }

    private void sendMqcpCmdReqest() {
        MqttPublish mqttMessage = new MqttPublish();
        MqcpMessage msg = new GwMqcpCmdReq(clientId, (byte) 1, DEFAULT_QOS);
        mqttMessage.setMsgId(MqttMessageId.getMsgId());
        mqttMessage.setQos(DEFAULT_QOS);
        mqttMessage.setTopicName(String.format("/gw/v1/cmd/%s", clientId));
        mqttMessage.setPayload(msg.toBytes());
        sendMqttMessage(mqttMessage);
    }

    /**
     * Central send path. When disconnected, it buffers the message, requests a connection and
     * returns true, so buffering counts as success. When connected, QoS 1/2 publishes are recorded
     * in qos2MessageTable under their id before the send, while QoS 0 publishes and other message
     * types are not. It returns false without sending if initialize has not yet created the table,
     * and false when the broker interface throws.
     */
    private boolean sendMqttMessage(MqttMessage message) {
        if (!gatewayMsgHandler.isConnected()) {
            bufferMqttMessage(message);
            connectBroker();
            return true;
        }

        if (message instanceof MqttPublish) {
            if (qos2MessageTable == null) {
                GatewayLogger.log(4,
                        "MMH [" + GWParameters.getGatewayAddress().getId() +
                        "]/[" + brokerInterface.getClientId() +
                        "] - Attempt to send MQTT message before initiialized.");
                return false;
            }
            MqttPublish mpub = (MqttPublish) message;

            if ((mpub.getQos() == 2) || ((mpub.getQos() == 1)))
                qos2MessageTable.put(mpub.getMsgId(), mpub);
        }

        try {
            brokerInterface.sendMsg(message);
            return true;
        } catch (MqttsException e) {
            e.printStackTrace();
            GatewayLogger.log(5, "MMH Failed sending Mqtt MQCP message to the broker." + e.toString());
            return false;
        }
    }

    /**
     * The id is stored before the send, so a SUBACK that arrives quickly already finds it to
     * compare against; the requested QoS is always 2.
     */
    private synchronized void subscribeTopic(String topic) {
        GatewayLogger.log(2, "GW Subscribe " + topic);
        MqttSubscribe smsg = new MqttSubscribe();
        smsg.setTopicName(topic);
        smsg.setRequestedQoS(2);
        smsg.setMsgId(MqttMessageId.getMsgId());
        waitingForSubAckId = smsg.getMsgId();
        sendMqttMessage(smsg);
    }

    // validate buffered MQTT Msg and remove expired msg
    private void validateBufferedMqttMessage() {
        // Timestamps are in seconds. An entry is dropped when it is older than 300 s or stamped in
        // the future, which happens if the clock moved back. Stamped at 1000, it is kept at 1300
        // and removed at 1301 (301 > 300).
        Long current = System.currentTimeMillis()/1000;
        Iterator it = mqttMessagesToSend.iterator();
        while (it.hasNext())
        {
            MQTTMsg msg = (MQTTMsg)it.next();
            if (current < msg.timeStamp || ((current - msg.timeStamp) > MQTTMsgExpiration))
            {
                GatewayLogger.log(2, "MMH current " + current + "remove " + msg.timeStamp + " " + msg.message.toString() );
                it.remove();
            }
        }
    }

    /**
     * A PUBREL releases the stored QoS 2 publish and dispatches it; an unknown id returns true and
     * does nothing. A QoS 2 publish is stored, replacing any copy with the same id, and returns
     * true without being dispatched. QoS 0/1 publishes are dispatched at once, and other message
     * types return true. Only a publish whose topic matches none of the routes returns false.
     */
    public boolean handleMqcpMsg(MqttMessage mqttMessage) {

        synchronized (this) {
            MqttPublish mqttMsg;
            if (mqttMessage instanceof MqttPubRel) {
                MqttPubRel prel = (MqttPubRel) mqttMessage;

                Integer messageId = prel.getMsgId();

                synchronized (qos2MessageTable) {
                    mqttMsg = qos2MessageTable.get(messageId);
                    if (mqttMsg == null)
                        return true;

                    qos2MessageTable.remove(messageId);
                    qos2MessageExpiringVector.remove(messageId);
                }
            } else if (mqttMessage instanceof MqttPublish) {
                mqttMsg = (MqttPublish) mqttMessage;
                if (mqttMsg.getQos() == 2) {
                    Integer messageId = new Integer(mqttMsg.getMsgId());

                    synchronized (qos2MessageTable) {
                        if (qos2MessageTable.get(messageId) != null)
                            qos2MessageTable.remove(messageId);

                        // Removing the expiry mark gives the fresh copy a full timer period before
                        // the sweep can delete it.
                        if (qos2MessageExpiringVector.indexOf(messageId) >= 0) {
                            qos2MessageExpiringVector.remove(messageId);
                        }

                        qos2MessageTable.put(messageId, mqttMsg);
                    }

                    return true;
                }
            } else
                return true;

            /* For QoS 2 messages, the message handlers would be invoked on quarantined QoS 2 messages.
             * For QoS 0 or QoS 1 messages, the message handlers would be invoked on all messages.
             */
            String topicName = mqttMsg.getTopicName();

            // The substring checks run before the prefix checks, so "/mqcp/gw/v1/data/gw1" goes to
            // processDataXfer, and any topic containing "/cmd/" is treated as a command whatever
            // its prefix.
            if (topicName.indexOf("/cmd/") >= 0) {
                processCommand(mqttMsg);
            } else if (topicName.indexOf("/data/") >= 0) {
                processDataXfer(mqttMsg);
            } else if (topicName.indexOf("/lwt/") >= 0) {
                processLWT(mqttMsg);
            } else if (topicName.startsWith("/pi/gw/v1/provision")) {
                processAuthorizationResponse(mqttMsg);
            } else if (topicName.startsWith("/gw/v1/household/")) {
                // Household messages are accepted but not processed
            } else if (topicName.startsWith("/pi/gw/v1/cert/renew")) {
                processCertRenewRsp(mqttMsg);
            } else {
               return false;
            }
        }
        return true;
    }

    /**
     * A matching SUBACK advances the count. When the count reaches nInitMqcpGwTopics, the expiry
     * task and timer are created once, with a first run and period of 1,000,000 ms (about 16.7
     * minutes). The next topic is then subscribed, or initSubscribeComplete runs at the end of the
     * chain. With three topics, acks 1 and 2 each send the next SUBSCRIBE and ack 3 starts the
     * timer and completes. A mismatched id leaves the count unchanged and re-sends the SUBSCRIBE
     * for the same pending topic.
     */
    public synchronized void handleSubAck(MqttSuback suback) {
        if (waitingForSubAckId == suback.getMsgId()) {
            nSubscribeTopics ++;
            GatewayLogger.log(2, "GW Sub topics: " + nSubscribeTopics + " of " + subscribeTopics.size());

            if (nSubscribeTopics == nInitMqcpGwTopics) {
                if (mqcpMsgTimerTask == null) {
                    mqcpMsgTimerTask = new MqcpTimerTask();
                }
                if (timer == null) {
                    timer = new Timer();
                    timer.scheduleAtFixedRate(mqcpMsgTimerTask, 1000000, 1000000);
                }
            }

            if ((nSubscribeTopics < subscribeTopics.size()) && (nSubscribeTopics < nInitSubscribeTopics)) {
                subscribeTopic(subscribeTopics.get(nSubscribeTopics));
            } else if (nSubscribeTopics == nInitSubscribeTopics) {
                initSubscribeComplete();
            }
        } else {
            GatewayLogger.log(2, "Unexpected SUBACK " + suback.getMsgId() + "; expected = " + waitingForSubAckId);
            if ((nSubscribeTopics < subscribeTopics.size()) && (nSubscribeTopics < nInitSubscribeTopics))
                subscribeTopic(subscribeTopics.get(nSubscribeTopics));
        }
    }

    /**
     * The buffer is flushed before any pending report is sent, so older messages go out first.
     */
    public void initSubscribeComplete() {
        sendBufferedMqttMessage();

        if (mqcpDataMessageIsDue) {
            sendMqcpDataMessage();
        }
    }

    /**
     * Always ends with new empty tracking tables, dropping every tracked id. It resets the SUBACK
     * counter and captures the topic count as the chain's end point. It must run before
     * subscribeTopics: until it does, nInitSubscribeTopics is zero and handleSubAck would not go
     * past the first topic.
     */
    public void initialize() {
        if (instance.qos2MessageTable != null && !instance.qos2MessageTable.isEmpty()) {
            instance.qos2MessageTable.clear();
            instance.qos2MessageTable = null;
        }
        instance.qos2MessageTable = new Hashtable<Integer, MqttPublish>();
        if (instance.qos2MessageExpiringVector != null && !instance.qos2MessageExpiringVector.isEmpty()) {
            instance.qos2MessageExpiringVector.clear();
            instance.qos2MessageExpiringVector = null;
        }
        instance.qos2MessageExpiringVector = new Vector<Integer>();

        nSubscribeTopics = 0;
        nInitSubscribeTopics = instance.subscribeTopics.size();;
    }

    /**
     * Returns at once when the logger has no file path. Reports are rate-limited by lastReport: a
     * call 1800 s after the last report compares 1,800,000 ms with 3,600,000 ms and is skipped. An
     * invalid user triggers a certificate check instead of a report. While disconnected, the
     * report is marked due and a connection is requested.
     */
    public void scheduleMqcpDataMessage() {
        if (GatewayLogger.getLogFilePath() == null)
            return;

        if (lastReport > 0)
            if ((System.currentTimeMillis() - lastReport) < reportCadence * 1000)
                return;

        if (brokerInterface.getInvalidUser()) {
            GatewayLogger.log(4, "MMH scheduleMqcpDataMessage - invalid user .");
            checkCertRenew();
            return;
        }

        if (gatewayMsgHandler.isConnected()) {
            sendMqcpDataMessage();
        } else {
            mqcpDataMessageIsDue = true;
            connectBroker();
        }
    }

    /**
     * The buffer is copied and cleared under its lock, but the sends run outside it. If the
     * connection drops again mid-flush, sendMqttMessage simply buffers the remaining messages
     * anew.
     */
    public void sendBufferedMqttMessage() {
        ArrayList<MQTTMsg> pending;
        synchronized (mqttMessagesToSend) {
            validateBufferedMqttMessage();
            pending = new ArrayList<MQTTMsg>(mqttMessagesToSend);
            // The buffer is cleared before the sends, so messages whose send failed are not
            // retried unless they are buffered again.
            mqttMessagesToSend.clear();
        }

        for (MQTTMsg msg : pending)
        {
            sendMqttMessage(msg.message);
        }
    }

    /**
     * Publishes the household payload at QoS 2, not retained, on a topic built from the household
     * id and the node's client id, using a separate thread.
     */
    public void sendGwHouseholdAck(String piClientId, int action, String deviceName, String topic, int deviceType, long now) {
        String gwId = GWParameters.getGwId();
        String householdId = GWParameters.gethouseholdId();
        PiMessage provisionMsg = new GwHousehold(
                0,
                piClientId,                // Authorized node's client id
                gwId,                   // Sender's client id
                action,                 // result
                deviceType,             // DeviceType
                deviceName,             // Name
                topic,                  // Topic
                householdId,
                now                     // Timestamp
        );

        MqttPublish mqttMessage = new MqttPublish();
        mqttMessage.setMsgId(MqttMessageId.getMsgId());
        mqttMessage.setQos(2);
        mqttMessage.setRetain(false);
        mqttMessage.setTopicName(String.format("/gw/v1/household/%s/device/%s",
                    householdId,
                    piClientId));
        mqttMessage.setPayload(provisionMsg.getPayload());
        GatewayLogger.log(2, "sendGwHouseholdAck");
        createMsgSendThread(mqttMessage);
    }

    /**
     * Publishes the provisioning request at QoS 2 on the provision topic for this gateway's id,
     * using a separate thread.
     */
    public void sendGwProvisionMessage(String piClientId, int deviceType, byte provision) {
        MqttPublish mqttMessage = new MqttPublish();
        mqttMessage.setMsgId(MqttMessageId.getMsgId());
        mqttMessage.setQos(2);
        String gwId = GWParameters.getGwId();
        mqttMessage.setTopicName(String.format("/gw/v1/provision/%s", gwId));
        final PiMessage provisionMsg =
            new GwProvision(
                    0,
                    piClientId,                 // requester's client id
                    gwId,                   // Sender's GW client id
                    deviceType,             // DeviceType
                    provision,
                    2
            );
        GatewayLogger.log(2, "sendGwProvisionMessage");
        mqttMessage.setPayload(provisionMsg.getPayload());
        createMsgSendThread(mqttMessage);
    }

    /**
     * Topic and QoS come from the renew-request object built for the gateway id held in
     * GWParameters.
     */
    public synchronized void sendMqcpCertRenew() {
        MqcpMessage msg = new GwMqcpRenewReq(GWParameters.getGwId(), (byte) 0, DEFAULT_QOS);
        MqttPublish mqttMessage = new MqttPublish();

        mqttMessage.setMsgId(MqttMessageId.getMsgId());
        mqttMessage.setQos(msg.getQos());
        mqttMessage.setTopicName(msg.getTopic());
        mqttMessage.setPayload(msg.toBytes());
        GatewayLogger.log(2, "MMH renew - " + mqttMessage.getTopicName() + " ;len =  " + mqttMessage.getPayload().length);
        sendMqttMessage(mqttMessage);
    }

    /**
     * lastReport is set before anything can fail, so a failed attempt still counts against the
     * cadence. The logger first copies its report into the backup file. The backup is appended to
     * the .send file and deleted, then the whole .send file is read and published as one
     * data-transfer message, followed by a heartbeat broadcast naming the topic. The .send file
     * itself is left in place here.
     */
    public synchronized void sendMqcpDataMessage() {
        lastReport = System.currentTimeMillis();

        try {
            GatewayLogger.copyRptFile();
        } catch (MqttsException e) {
            GatewayLogger.log(5, "MMH sendMqcpDataMessage 1:" + e.toString());
            e.printStackTrace();
            return;
        }
        File rptFileBk = new File(GatewayLogger.getLogFilePath(), "gateway_event.log.bk");
        File rptFileSend = new File(GatewayLogger.getLogFilePath(), "gateway_event.log.send");

        if (rptFileBk.exists() && (rptFileBk.length() > 0)) {
            InputStream in = null;
            OutputStream out = null;

            try {
                in = new FileInputStream(rptFileBk);
                byte[] buf = new byte[1024];
                int len;

                if (rptFileSend.exists()) {
                    // Only when appending to an existing .send file are the first 30 bytes of the
                    // backup dropped; a new .send file receives the backup whole.
                    in.read(buf, 0, 30); // Skip the first 30 bytes
                }
                out = new FileOutputStream(rptFileSend, true);
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (FileNotFoundException e) {
                GatewayLogger.log(5, "MMH sendMqcpDataMessage 2:" + e.toString());
                e.printStackTrace();
            }
            catch (IOException e) {
                GatewayLogger.log(5, "MMH sendMqcpDataMessage 3:" + e.toString());
                e.printStackTrace();
            }

            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e){
                    GatewayLogger.log(5, "MMH sendMqcpDataMessage 4:" + e.toString());
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException e){
                    GatewayLogger.log(5, "MMH sendMqcpDataMessage 5:" + e.toString());
                    e.printStackTrace();
                }
            }

            // The backup is deleted after the copy attempt, so the next call starts from a fresh
            // copy.
            rptFileBk.delete();
        }
        if (rptFileSend.exists() == false) {
            return;
        }
        long size = rptFileSend.length();
        int rsize = 0;
        // The cast round-trip detects sizes beyond the int range, which could not fit in one byte
        // array; such a file is deleted rather than sent.
        if (size != (long)((int)size)) {
            rptFileSend.delete();
            return;
        }
        byte[] data = new byte[(int)size];

        FileInputStream sendIn = null;
        try {
            sendIn = new FileInputStream(rptFileSend);
            rsize = sendIn.read(data);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            GatewayLogger.log(5, "MMH sendMqcpDataMessage 6:" + e.toString());
            e.printStackTrace();
            return;
        } finally {
            if (sendIn != null) {
                try {
                    sendIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // A single read may return fewer bytes than the file holds; the report is sent only when
        // one read returned the whole file.
        if (rsize != size) {
            return;
        }
        GwMqcpDataXfer msg = new GwMqcpDataXfer(GWParameters.getGwId(), (byte) 0, DEFAULT_QOS);
        msg.setXferData(data);
        MqttPublish mqttMessage = new MqttPublish();

        mqttMessage.setMsgId(MqttMessageId.getMsgId());
        mqttMessage.setQos(msg.getQos());
        mqttMessage.setTopicName(msg.getTopic());
        mqttMessage.setPayload(msg.toBytes());
        GatewayLogger.log(2, "MMH Report - " + mqttMessage.getTopicName() + " ;len =  " + mqttMessage.getPayload().length);
        sendMqttMessage(mqttMessage);
        // The due flag is cleared even when the publish was only buffered, since sendMqttMessage
        // will send it after reconnecting.
        mqcpDataMessageIsDue = false;
        Intent intent = new Intent("com.torvetia.mqttsn.mqttheartbeat");
        intent.putExtra("com.torvetia.mqttsn.mqttheartbeat", mqttMessage.getTopicName());
        appContext.sendBroadcast(intent);
    }

    /**
     * Starts the chain at the current index; later topics are subscribed from handleSubAck. It
     * does nothing once every topic is subscribed.
     */
    public synchronized void subscribeTopics() {
        if (nSubscribeTopics < subscribeTopics.size()) {
            subscribeTopic(subscribeTopics.get(nSubscribeTopics));
        }
    }
}

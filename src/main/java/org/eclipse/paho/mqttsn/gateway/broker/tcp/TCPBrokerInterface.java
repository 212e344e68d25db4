package org.eclipse.paho.mqttsn.gateway.broker.tcp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.eclipse.paho.mqttsn.gateway.broker.BrokerInterface;
import org.eclipse.paho.mqttsn.gateway.core.GWDispatcher;
import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.Message;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttConnack;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPingResp;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPubComp;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPubRec;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPubRel;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPublish;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttSuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttUnsuback;
import org.eclipse.paho.mqttsn.gateway.utils.Address;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayAddress;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

/**
 * The gateway's MQTT link to the broker at GWParameters' broker URL and port: plain TCP, or TLS
 * with the client certificate chain and key (PEM) when both are configured. A reader thread puts
 * each packet from the broker on the GWDispatcher as a type 2 message; a lost socket becomes
 * control message 1 (BROKER_CONNECTION_LOST).
 */
public class TCPBrokerInterface implements BrokerInterface, Runnable {

    private final GatewayAddress gatewayAddress;
    private volatile Socket socket;
    private DataInputStream in;
    private OutputStream out;
    private volatile boolean running;
    private boolean invalidUser;

    public TCPBrokerInterface(GatewayAddress gatewayAddress) {
        this.gatewayAddress = gatewayAddress;
    }

    @Override
    public void initialize() throws MqttsException {
        disconnect();
        try {
            socket = hasCert() ? sslContext().getSocketFactory()
                    .createSocket(GWParameters.getBrokerURL(), GWParameters.getBrokerTcpPort())
                    : new Socket(GWParameters.getBrokerURL(), GWParameters.getBrokerTcpPort());
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        } catch (Exception e) {
            throw new MqttsException("TCPBrokerInterface - connecting to " + GWParameters.getBrokerURL()
                    + ":" + GWParameters.getBrokerTcpPort() + " failed: " + e);
        }
        running = true;
        new Thread(this, "TCPBrokerInterface").start();
    }

    private static boolean hasCert() {
        return GWParameters.getCert() != null && GWParameters.getKey() != null;
    }

    private SSLContext sslContext() throws Exception {
        String pem = new String(GWParameters.getKey(), StandardCharsets.UTF_8)
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem));
        PrivateKey key;
        try {
            key = KeyFactory.getInstance("RSA").generatePrivate(spec);
        } catch (Exception e) {
            key = KeyFactory.getInstance("EC").generatePrivate(spec);
        }
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setKeyEntry("gateway", key, new char[0], getClientCertList().toArray(new Certificate[0]));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /**
     * The certificates of the configured client chain; empty when none is configured or it does
     * not parse.
     */
    public List<X509Certificate> getClientCertList() {
        List<X509Certificate> list = new ArrayList<X509Certificate>();
        if (GWParameters.getCert() == null) {
            return list;
        }
        try {
            for (Certificate c : CertificateFactory.getInstance("X.509")
                    .generateCertificates(new ByteArrayInputStream(GWParameters.getCert()))) {
                list.add((X509Certificate) c);
            }
        } catch (Exception e) {
            GatewayLogger.log(GatewayLogger.ERROR, "TCPBrokerInterface - client certificate: " + e);
        }
        return list;
    }

    @Override
    public void run() {
        readMsg();
    }

    @Override
    public void readMsg() {
        // A reader left from an earlier connection stops once its socket is replaced, and doesn't
        // report the loss of a socket that initialize() closed itself.
        DataInputStream input = in;
        Socket own = socket;
        while (running && socket == own) {
            try {
                int first = input.readUnsignedByte();
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                frame.write(first);
                int len = 0;
                int shift = 0;
                int b;
                do {
                    b = input.readUnsignedByte();
                    frame.write(b);
                    len |= (b & 0x7F) << shift;
                    shift += 7;
                } while ((b & 0x80) != 0);
                byte[] body = new byte[len];
                input.readFully(body);
                frame.write(body, 0, len);
                MqttMessage mqtt = decode(first >> 4, frame.toByteArray());
                if (mqtt == null) {
                    GatewayLogger.log(GatewayLogger.WARN, "TCPBrokerInterface - unknown packet type " + (first >> 4));
                    continue;
                }
                Message msg = new Message(gatewayAddress);
                msg.setType(2);
                msg.setMqttMessage(mqtt);
                GWDispatcher.getInstance().putMessage(msg);
            } catch (IOException e) {
                if (running && socket == own) {
                    running = false;
                    GatewayLogger.log(GatewayLogger.WARN, "TCPBrokerInterface - connection lost: " + e);
                    putControl(1);
                }
            }
        }
    }

    private static MqttMessage decode(int type, byte[] frame) {
        switch (type) {
            case MqttMessage.MQTT_CONNACK:
                return new MqttConnack(frame);
            case MqttMessage.MQTT_PUBLISH:
                return new MqttPublish(frame);
            case MqttMessage.MQTT_PUBACK:
                return new MqttPuback(frame);
            case MqttMessage.MQTT_PUBREC:
                return new MqttPubRec(frame);
            case MqttMessage.MQTT_PUBREL:
                return new MqttPubRel(frame);
            case MqttMessage.MQTT_PUBCOMP:
                return new MqttPubComp(frame);
            case MqttMessage.MQTT_SUBACK:
                return new MqttSuback(frame);
            case MqttMessage.MQTT_UNSUBACK:
                return new MqttUnsuback(frame);
            case MqttMessage.MQTT_PINGRESP:
                return new MqttPingResp();
            default:
                return null;
        }
    }

    private void putControl(int type) {
        ControlMessage control = new ControlMessage();
        control.setMsgType(type);
        Message msg = new Message(gatewayAddress);
        msg.setType(3);
        msg.setControlMessage(control);
        GWDispatcher.getInstance().putMessage(msg);
    }

    @Override
    public synchronized void sendMsg(MqttMessage message) throws MqttsException {
        if (out == null) {
            throw new MqttsException("TCPBrokerInterface - not connected");
        }
        try {
            out.write(message.toBytes());
            out.flush();
        } catch (IOException e) {
            throw new MqttsException("TCPBrokerInterface - send failed: " + e);
        }
    }

    @Override
    public void disconnect() {
        running = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignore) {
        }
        socket = null;
        out = null;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean getInvalidUser() {
        return invalidUser;
    }

    public void setInvalidUser(boolean invalidUser) {
        this.invalidUser = invalidUser;
    }

    /**
     * Reconnects with the renewed certificate: a disconnect (13), then a connect (11). Control
     * messages go to the head of the queue, so 11 is put first.
     */
    public void connectionRenew() {
        putControl(11);
        putControl(13);
    }

    public Address getAddress() {
        return gatewayAddress;
    }

    public String getClientId() {
        return GWParameters.getGwId();
    }

    public boolean checkStreamOut() {
        return out != null;
    }
}

/*
 * Converts the gateway's provisioning data to and from JSON. The byte-array constructor parses a
 * received payload into the fields and skips any key that is absent or of the wrong type. The two
 * field-list constructors build an outgoing payload stamped with version v1 and the current time.
 * Subclasses in this package choose a constructor and set the topic, and callers read topic,
 * payload, QoS and flag through the getters.
 */
package org.eclipse.paho.mqttsn.gateway.messages.pi;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.json.JSONObject;

public abstract class PiMessage {

  private final static String TAG = "PiMessage";

  public static final String DEVICE_PROV_VERSION = "version";
  private static final String VERSION1 = "v1";
  public static final String DEVICE_PROV_DEVICE = "device";
  public static final String DEVICE_PROV_TIME = "time";
  public static final String DEVICE_PROV_DEVICE_ID = "device_id";
  public static final String DEVICE_PROV_DEVICE_KEY = "device_key";
  public static final String DEVICE_MAC_ADDRESS = "device_mac_address";
  public static final String DEVICE_PROV_DEVICE_ADDRESS = "device_address";
  public static final String DEVICE_PROV_GATEWAY_ADDRESS = "gateway_address";
  public static final String DEVICE_PROV_GATEWAY_ID = "gateway_id";
  public static final String DEVICE_PROV_TIMESTAMP = "timestamp";
  public static final String DEVICE_PROV_RESULT = "result";
  public static final String TOPIC_PI_PROVISION_NAME = "/pi/gw/v1/provision/%s";
  public static final String TOPIC_GATEWAY_PROVISION_ACK_NAME = "/gw/v1/household/%s/device/%s";
  public static final String TOPIC_GATEWAY_PROVISION = "/gw/v1/provision/%s";

  /**
   * Fields are package-private so subclasses can assign topic directly; numeric fields that are
   * never set stay 0 and strings stay null.
   */
  int deviceType;
  String deviceKey;
  int deviceAddress;
  String deviceId;
  String deviceMacAddress;
  int gatewayAddress;
  String gatewayId;
  long time;
  String timestamp;
  int result;
  byte flag;
  int qos;
  /**
   * Holds the JSON bytes built by the field-list constructors; the parsing constructor leaves it
   * null.
   */
  byte[] payload;
  String topic;

  /**
   * Null input throws, and text that is not a JSON object is rethrown wrapped in a plain
   * Exception; after that, each key is read in its own try block so one bad key does not stop the
   * rest.
   */
  public PiMessage(byte[] payload) throws Exception {

    if (payload == null) {
      throw new Exception("Empty payload for PiMessage");
    }
    // Decodes with the platform default charset, matching the getBytes calls that build outgoing
    // payloads.
    String jsonStr = new String(payload);
    JSONObject jo;
    try {
      jo = new JSONObject(jsonStr);
    } catch (Exception e) {
      throw new Exception(e);
    }

    //DEVICE_PROV_DEVICE
    try {
      deviceType = jo.getInt(DEVICE_PROV_DEVICE);
    } catch (Exception ignore) {
    }

    //DEVICE_PROV_TIME
    try {
      time = jo.getLong(DEVICE_PROV_TIME);
    } catch (Exception ignore) {
    }

    try {
      deviceId = jo.getString(DEVICE_PROV_DEVICE_ID);
    } catch (Exception ignore) {
    }

    //DEVICE_PROV_TIMESTAMP
    try {
      timestamp = jo.getString(DEVICE_PROV_TIMESTAMP);
    } catch (Exception ignore) {
    }

    //DEVICE_PROV_GATEWAY_ADDRESS
    try {
      gatewayAddress = jo.getInt(DEVICE_PROV_GATEWAY_ADDRESS);
    } catch (Exception ignore) {
    }

    //DEVICE_PROV_GATEWAY_ID
    try {
      gatewayId = jo.getString(DEVICE_PROV_GATEWAY_ID);
    } catch (Exception ignore) {
    }

    //DEVICE_PROV_DEVICE_ADDRESS
    try {
      deviceAddress = jo.getInt(DEVICE_PROV_DEVICE_ADDRESS);
    } catch (Exception ignore) {
    }

    //DEVICE_PROV_DEVICE_KEY
    try {
      deviceKey = jo.getString(DEVICE_PROV_DEVICE_KEY);
    } catch (Exception ignore) {
    }

    //DEVICE_PROV_RESULT
    try {
      // A missing or non-integer result becomes -1 rather than 0, so PiGwProvision.isAuthorized,
      // which tests for 0, treats it as not authorized.
      result = jo.getInt(DEVICE_PROV_RESULT);
    } catch (Exception e) {
      result = -1;
    }
  }

  enum PayloadType {
    gwhousehold,
    gwprovision,
    pigwprovision
  }

  /**
   * Builds an outgoing payload holding version, device type and id, and gateway address and id,
   * plus a time and a timestamp taken from one Date; flag and qos are kept only as fields.
   */
  public PiMessage(int deviceType,
                   String deviceId,
                   String gatewayId,
                   int gatewayAddress,
                   byte flag,
                   int qos) {
    this.qos = qos;
    this.flag = flag;

    JSONObject jsonObject;
    try {

      Date date = new Date();
      // The formatter's zone is forced to UTC, so the timestamp text shows a zero offset whatever
      // the device's local zone.
      DateFormat dfISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
      dfISO8601.setTimeZone(TimeZone.getTimeZone("UTC"));

      jsonObject = new JSONObject();
      jsonObject.put(DEVICE_PROV_VERSION, VERSION1);
      jsonObject.put(DEVICE_PROV_DEVICE, deviceType);
      jsonObject.put(DEVICE_PROV_DEVICE_ID, deviceId);
      jsonObject.put(DEVICE_PROV_GATEWAY_ADDRESS, gatewayAddress);
      jsonObject.put(DEVICE_PROV_GATEWAY_ID, gatewayId);
      // Milliseconds are divided by 1000 with integer division, so 12,345 ms becomes 12.
      long time = date.getTime() / 1000;   //epoch time in seconds

      jsonObject.put(DEVICE_PROV_TIME, time);
      jsonObject.put(DEVICE_PROV_TIMESTAMP, dfISO8601.format(date));
      payload = jsonObject.toString().getBytes();
    } catch (Exception e) {
      GatewayLogger.log(5, TAG+": "+e.toString());
    }
  }

  /**
   * Works like the shorter builder but also writes the device key and device address into the
   * JSON; the time and timestamp again come from the clock at construction.
   */
  public PiMessage(int deviceType,
                   String deviceId,
                   String gatewayId,
                   int gatewayAddress,
                   int deviceAddress,
                   String deviceMacAddress,
                   String deviceKey,
                   byte flag,
                   int qos,
                   long deviceTime) {
    this.qos = qos;
    this.flag = flag;
    // The MAC address is kept on the object for getDeviceMacAddress and is not written into the
    // JSON.
    this.deviceMacAddress =deviceMacAddress;


    JSONObject jsonObject;
    try {

      Date date = new Date();
      DateFormat dfISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
      dfISO8601.setTimeZone(TimeZone.getTimeZone("UTC"));

      jsonObject = new JSONObject();
      jsonObject.put(DEVICE_PROV_VERSION, VERSION1);
      jsonObject.put(DEVICE_PROV_DEVICE, deviceType);
      jsonObject.put(DEVICE_PROV_DEVICE_ID, deviceId);
      jsonObject.put(DEVICE_PROV_GATEWAY_ADDRESS, gatewayAddress);
      jsonObject.put(DEVICE_PROV_GATEWAY_ID, gatewayId);
      jsonObject.put(DEVICE_PROV_DEVICE_KEY, deviceKey);
      jsonObject.put(DEVICE_PROV_DEVICE_ADDRESS, deviceAddress);
      jsonObject.put(DEVICE_PROV_TIME, date.getTime() / 1000L);
      jsonObject.put(DEVICE_PROV_TIMESTAMP, dfISO8601.format(date));
      payload = jsonObject.toString().getBytes();
    } catch (Exception e) {
      GatewayLogger.log(5, TAG+": "+e.toString());
    }
  }

  public int getDeviceAddress() {
    return deviceAddress;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public String getDeviceKey() {
    return deviceKey;
  }

  public String getDeviceMacAddress() {
    return deviceMacAddress;
  }

  public byte getFlag() {
    return flag;
  }

  /**
   * Returns the stored array itself, which is null when building failed or when the object was
   * parsed from a payload.
   */
  public byte[] getPayload() {
    return payload;
  }

  public int getQos() {
    return qos;
  }

  public String getTopic() {
    return topic;
  }

  public void setFlag(byte flag) {
    this.flag = flag;
  }
}

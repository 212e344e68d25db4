/*
 * Keeps gateway logging and a binary connection-event report file. `log` filters messages by
 * level, then prints them to the console when enabled and forwards them to the `GatewayController`
 * listener. While a broker host is set, `log` also sends them as a JSON publish to the broker on a
 * background thread. `setRptFile` opens `gateway_event.log` under a stored directory,
 * `reportConnection` appends fixed-size event records to it, and the file rolls over to a `.bk`
 * backup by size or on `copyRptFile`. The report stream is shared static state guarded by
 * `logKey`, and a one-permit semaphore lets only one broker log be in flight at a time.
 */
package org.eclipse.paho.mqttsn.gateway.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import android.util.Log;

import com.google.gson.Gson;

import org.eclipse.paho.mqttsn.gateway.GatewayController;
import org.eclipse.paho.mqttsn.gateway.broker.tcp.TCPBrokerInterface;
import org.eclipse.paho.mqttsn.gateway.core.GatewayMsgHandler;
import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessageId;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPublish;

public class GatewayLogger {
	/**
	 * Gson serializes these fields in `sendMqttLog`, using the field names as the JSON keys.
	 */
	static class KibanaMsg {
		String type;
		String gateway_id;
		String msg;
		String timestamp;
	}
	public static final String LOG_TYPE = "type";
	public static final String LOG_GW_ID = "gw_id";
	public static final String LOG_MSG = "msg";
	public static final String LOG_TIME = "timestamp";
	public final static int MIN_LEVEL = 1;
	public final static int MAX_LEVEL = 5;
	public final static int VERBOSE = 1;
	public final static int DEBUG = 2;
	public final static int INFO = 3;
	public final static int WARN = 4;
	public final static int ERROR = 5;
	public final static String EXT_SEND = ".send";
	public final static String EXT_BACKUP = ".bk";

	/**
	 * `MQTT_LOG_LEVEL` is only assigned here, so the broker check in `log` passes only while
	 * `LOG_LEVEL` is also 1.
	 */
	private static int LOG_LEVEL = MIN_LEVEL;
	private static int MQTT_LOG_LEVEL = MIN_LEVEL;

	private static String logFilePath = "";
	/**
	 * Append stream to the report file, where null means closed. Every method that reads or writes
	 * it holds `logKey` first.
	 */
	private static OutputStream rptWriter = null;
	private static Object logKey = new Object();

	private static GatewayMsgHandler gatewayMsgHandler;
	private static TCPBrokerInterface brokerInterface;
	private static String brokerHost = null;

	/**
	 * Filled by `sendMqttMessage` for QoS 1 and 2 publishes, keyed by message id. `initialize`
	 * replaces both collections with fresh empty ones.
	 */
	private static Hashtable<Integer, MqttPublish> qos2MessageTable;
	private static Vector<Integer> qos2MessageExpiringVector;

	private static final int DEFAULT_QOS = 0;
	/**
	 * Messages that arrive while the single permit is held are dropped by `sendMqttLog`. The
	 * permit is released either in `sendMqttLog` when nothing is sent, or in `sendMqttMessage`
	 * after the send finishes or fails.
	 */
	private static Semaphore semaphore = new Semaphore(1);

	public static void initialize() {
		if ((qos2MessageTable != null) && !qos2MessageTable.isEmpty()) {
			qos2MessageTable.clear();
		}
		qos2MessageTable = new Hashtable();
		if ((qos2MessageExpiringVector != null)
			&& !qos2MessageExpiringVector.isEmpty())
			qos2MessageExpiringVector.clear();
		qos2MessageExpiringVector = new Vector();
	}

	/**
	 * Maps `android.util.Log` priorities onto this class's 1 to 5 scale, so `Log.WARN` (5) becomes
	 * `WARN` (4) and `Log.ASSERT` (7) becomes `ERROR` (5). Any other value is returned unchanged.
	 */
	public static int fromPriority(int priority) {
		switch (priority) {
		case Log.VERBOSE:
			return VERBOSE;
		case Log.DEBUG:
			return DEBUG;
		case Log.INFO:
			return INFO;
		case Log.WARN:
			return WARN;
		case Log.ERROR:
		case Log.ASSERT:
			return ERROR;
		}
		return priority;
	}

	public static String getLogFilePath() {
		return logFilePath;
	}

	public static int getLogLevel() {
		return LOG_LEVEL;
	}

	/* Report events */
	private static final byte RPT_CONNECTION = (byte) 0xF1;
	public static final byte DEVICE_GATEWAY = 0x21;
	public static final byte DEVICE_WEARABLE = 0x22;
	private static final byte GATEWAY_TYPE_ANDROID = 0X13;

	public static final byte EVENT_CONNECT = 0X01;
	public static final byte EVENT_DISCONNECT = 0X02;
	public static final byte EVENT_LWT = 0X03;

	/* Report parameters */
	public static final int RPT_HEADER_SZ = 30; // gptGWID(15) +
	// timestamp(14)+type(1)
	private static final int DEVICE_ID_SZ = 15;
	private static final int RPT_TIMESTAMP_SZ = 14;

	/**
	 * When the file has reached `fileSize` bytes, it deletes any old backup and renames the file
	 * to name + `.bk`. It returns true so the caller closes its stream and the next write reopens
	 * a fresh file. With the 1 MiB limit used by `reportConnection`, a 1,048,576-byte file rolls
	 * over.
	 */
	private static boolean backupBySize(String fileName,
										long fileSize) {
		boolean status = false;
		File logFile = new File(logFilePath, fileName);
		long length = logFile.length();
		if (length >= fileSize) {
			status = true;
			try {
				File logBackupFile = new File(logFile.getPath() + EXT_BACKUP);
				if (logBackupFile.exists()) {
					logBackupFile.delete();
				}
				logFile.renameTo(logBackupFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return status;
	}

	public static void cleanUpBackup() {
		synchronized (logKey) {
			File logFile = new File(logFilePath, "gateway_event.log" + EXT_BACKUP);
			if (logFile.exists())
				logFile.delete();
			logFile = new File(logFilePath, "gateway_event.log" + EXT_SEND);
			if (logFile.exists())
				logFile.delete();
		}
	}

	/**
	 * Closes the writer, then moves a non-empty log to `.bk` only when no backup exists yet. If a
	 * backup already exists, the log stays in place and keeps being appended to. It then reopens
	 * the log with the stored path. It returns false when no writer was open or the close failed.
	 */
	public static boolean copyRptFile() throws MqttsException {
		synchronized (logKey) {
			if (rptWriter != null) {
				File logFile = new File(logFilePath, "gateway_event.log");
				File logBackupFile = new File(logFilePath, "gateway_event.log" + EXT_BACKUP);
				try {
					rptWriter.close();
					rptWriter = null;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
				// backup already exists: drop the stale send file
				if (logBackupFile.exists()) {
					File logSendFile = new File(logFilePath, "gateway_event.log" + EXT_SEND);
					if (logSendFile.exists()) {
						logSendFile.delete();
					}
				} else if (logFile.length() > 0) {
					logFile.renameTo(logBackupFile);
				}
				// create new log
				setRptFile(null);
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts one new thread per publish. The permit that `sendMqttLog` took is released inside
	 * `sendMqttMessage` on that thread.
	 */
	public static synchronized void createMsgSendThread(
			final MqttPublish mqttPublish) {
		new Thread() {
			@Override
			public void run() {
				sendMqttMessage(mqttPublish);
			}
		}.start();
	}

	/**
	 * Console output depends on the console setting, but the controller is notified either way.
	 * `error` and `warn` print to stderr and the others to stdout.
	 */
	private static void debug(String msg) {
		if (GWParameters.getConsole()) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
			System.out.println(sdf.format(new Date()) + "  DEBUG:  " + msg);
		}
		sendLogNotification(DEBUG, msg);
	}

	private static void error(String msg) {
		if (GWParameters.getConsole()) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
			System.err.println(sdf.format(new Date()) + "  ERROR: " + msg);
		}
		sendLogNotification(ERROR, msg);
	}

	private static void info(String msg) {
		if (GWParameters.getConsole()) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
			System.out.println(sdf.format(new Date()) + "  INFO:  " + msg);
		}
		sendLogNotification(INFO, msg);
	}

	/**
	 * Priorities outside 1 to 5 that pass the threshold match no case, so they reach only
	 * `sendMqttLog`.
	 */
	public static void log(int priority, String msg) {
		if (priority >= LOG_LEVEL) {
			// send mqtt message
			if ((MQTT_LOG_LEVEL >= LOG_LEVEL) && (brokerHost != null)) {
				sendMqttLog(priority, msg);
			}
			switch (priority) {
			case VERBOSE:
				verbose(msg);
				break;
			case DEBUG:
				debug(msg);
				break;
			case INFO:
				info(msg);
				break;
			case WARN:
				warn(msg);
				break;
			case ERROR:
				error(msg);
				break;
			}
		}
	}

	/**
	 * Each record is 32 bytes: a 15-byte space-padded id, a 14-digit UTC timestamp, `type`,
	 * `GATEWAY_TYPE_ANDROID` and `event`. Events other than the three listed write nothing. The
	 * file is opened lazily, and the record is skipped if opening fails.
	 */
	public static void reportConnection(String gwId, byte event, byte type) {
		synchronized (logKey) {
			SimpleDateFormat sdf = new SimpleDateFormat(
				"dd MMM yyyy HH:mm:ss z");
			if (gwId.compareTo("...") == 0)
				return;
			SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy MM dd HH mm ss");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Stripping the spaces leaves yyyyMMddHHmmss, exactly 14 digits.
			String timeStamp = formatter.format(new Date()).replace(" ", "");
			// Pads with 16 spaces and then cuts to 15, so "gw1" becomes "gw1" plus 12 spaces, and
			// longer ids keep only their first 15 characters.
			String gwName = gwId.length() < DEVICE_ID_SZ ? gwId
				+ "                " : gwId;
			gwName = gwName.substring(0, DEVICE_ID_SZ);
			if ((event == EVENT_CONNECT) || (event == EVENT_DISCONNECT)
				|| (event == EVENT_LWT)) {
				if (rptWriter == null) {
					try {
						setRptFile(null);
					} catch (MqttsException e) {
						e.printStackTrace();
					}
					if (rptWriter == null) {
						return;
					}
				}
				byte[] report = new byte[gwName.length()
					+ timeStamp.length() + 3];
				System.arraycopy(gwName.getBytes(), 0, report, 0, gwName.length());
				System.arraycopy(timeStamp.getBytes(), 0, report, gwName.length(),
					timeStamp.length());
				report[gwName.length() + timeStamp.length()] = type;
				report[gwName.length() + timeStamp.length() + 1] = GATEWAY_TYPE_ANDROID;
				report[gwName.length() + timeStamp.length() + 2] = event;
				try {
					rptWriter.write(report);
					rptWriter.flush();
					// The size is checked after every write, so the file can exceed 1 MiB by at
					// most one record before rolling over.
					if (backupBySize("gateway_event.log", 1024 * 1024)) {
						rptWriter.close();
						rptWriter = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The first argument passed is always 0. Nothing is sent while no controller instance exists.
	 */
	private static void sendLogNotification(int priority, String msg) {
		GatewayController gwCtrl = GatewayController.getInstance();
		if (gwCtrl != null) {
			gwCtrl.onLogEvent(0, priority, msg);
		}
	}

	/**
	 * Returns false only when another broker log holds the permit, and otherwise true even if
	 * nothing was sent. The JSON is published at QoS 0 to `/gw/v1/event/<gwId>`. It is handed to a
	 * send thread only when the handler is connected, has a broker interface and `checkStreamOut`
	 * is true.
	 */
	public static boolean sendMqttLog(int priority, String msg) {
		if (semaphore.tryAcquire() == false) {
			return false;
		}
		KibanaMsg log = new KibanaMsg();
		log.msg = msg;
		log.gateway_id = GWParameters.getGwId();
		// An unknown priority leaves `type` null, and Gson leaves null fields out of the JSON by
		// default.
		switch (priority) {
		case VERBOSE:
			log.type = "verbose";
			break;
		case DEBUG:
			log.type = "debug";
			break;
		case INFO:
			log.type = "info";
			break;
		case WARN:
			log.type = "warn";
			break;
		case ERROR:
			log.type = "error";
			break;
		}
		Date now = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		String timeStamp = formatter.format(now);
		log.timestamp = timeStamp;
		byte content[] = new Gson().toJson(log).getBytes();
		MqttPublish publish = new MqttPublish();
		publish.setMsgId(MqttMessageId.getMsgId());
		publish.setQos(0);
		// Mqtt topic for logging
		GWParameters.getGwId();
		publish.setTopicName(String.format("/gw/v1/event/%s",
			GWParameters.getGwId()));
		publish.setPayload(content);
		if ((gatewayMsgHandler != null)&&gatewayMsgHandler.isConnected()) {
			if (gatewayMsgHandler.getBrokerInterface() == null) {
				semaphore.release();
				return true;
			}
			// Stored in a static field because `sendMqttMessage` reads it on the send thread.
			brokerInterface = gatewayMsgHandler.getBrokerInterface();
			if (brokerInterface.checkStreamOut()) {
				createMsgSendThread(publish);
			} else {
				semaphore.release();
			}
		} else {
			semaphore.release();
		}
		return true;
	}

	/**
	 * The publishes built in `sendMqttLog` are QoS 0, so they are never added to
	 * `qos2MessageTable`.
	 */
	private static boolean sendMqttMessage(MqttPublish mqttPublish) {
		if ((mqttPublish instanceof MqttPublish)
			&& (mqttPublish.getQos() == 2 || mqttPublish.getQos() == 1)) {
			qos2MessageTable.put(new Integer(mqttPublish.getMsgId()),
				mqttPublish);
		}
		try {
			brokerInterface.sendMsg(mqttPublish);
		} catch (MqttsException e) {
			e.printStackTrace();
			semaphore.release();
			return false;
		}
		semaphore.release();
		return true;

	}

	/**
	 * A non-null host is what lets `log` forward messages to the broker.
	 */
	public static synchronized void setGatewayMsgHandler(
			GatewayMsgHandler gwMsgHandler, String host) {
		gatewayMsgHandler = gwMsgHandler;
		brokerHost = host;
	}

	/**
	 * Clamps to 1 to 5, so 0 becomes 1, 9 becomes 5 and 3 stays 3.
	 */
	public static void setLogLevel(int level) {
		if (level <= MIN_LEVEL) {
			LOG_LEVEL = MIN_LEVEL;
		} else if (level >= MAX_LEVEL) {
			LOG_LEVEL = MAX_LEVEL;
		} else {
			LOG_LEVEL = level;
		}
	}

	/**
	 * A null argument keeps the stored directory. An empty stored directory returns without
	 * opening anything. Any current `rptWriter` is replaced without being closed, so callers here
	 * invoke this only after closing it or while it is null. An IOException is rethrown as
	 * `MqttsException`.
	 */
	public static void setRptFile(String logFilePath) throws MqttsException {
		synchronized (logKey) {
			if (logFilePath != null) {
				GatewayLogger.logFilePath = logFilePath;
			}
			if ((GatewayLogger.logFilePath == null)
				|| (GatewayLogger.logFilePath.length() == 0))
				return;
			SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy MM dd HH mm ss");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			String timeStamp = formatter.format(new Date()).replace(" ", "");
			timeStamp = timeStamp.substring(0, RPT_TIMESTAMP_SZ);
			String gwName = GWParameters.getGwId().length() < DEVICE_ID_SZ ? GWParameters
				.getGwId() + "                "
				: GWParameters.getGwId();
			gwName = gwName.substring(0, DEVICE_ID_SZ);
			try {
				File logFile = new File(GatewayLogger.logFilePath,
					"gateway_event.log");
				rptWriter = new FileOutputStream(logFile, true);
				// Opening the stream creates a missing file. A new or emptied file therefore gets
				// the 30-byte header of id, timestamp and `RPT_CONNECTION` before any records.
				if (logFile.exists()) {
					if (logFile.length() == 0) {
						byte[] report = new byte[RPT_HEADER_SZ];
						System.arraycopy(gwName.getBytes(), 0, report, 0, gwName
							.length());
						System.arraycopy(timeStamp.getBytes(), 0, report, gwName
							.length(), timeStamp.length());
						int pos = gwName.length() + timeStamp.length();
						report[pos] = RPT_CONNECTION;
						rptWriter.write(report);
						rptWriter.flush();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw new MqttsException(e.getMessage());
			}
		}
	}

	private static void verbose(String msg) {
		if (GWParameters.getConsole()) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
			System.out.println(sdf.format(new Date()) + "  VERBOSE:  " + msg);
		}
		sendLogNotification(VERBOSE, msg);
	}

	private static void warn(String msg) {
		if (GWParameters.getConsole()) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
			System.err.println(sdf.format(new Date()) + "  WARN:  " + msg);
		}
		sendLogNotification(WARN, msg);
	}
}

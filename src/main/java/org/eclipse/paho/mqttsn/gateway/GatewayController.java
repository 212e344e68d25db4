/*
 * Runs the gateway's two clients as a singleton Android broadcast receiver: the broker-side MQTT
 * client through GWDispatcher and GatewayMsgHandler, and the MQTT-SN client through BLEDispatcher.
 * The public calls start, stop, restartSNClient and setConfiguration only queue commands. A single
 * worker thread, started by the first getInstance(Context) call, takes them off the queue and runs
 * them in order. Stopping is asynchronous: the stop methods post control messages, and each client
 * reaches STOPPED only when onCommandEvent reports its shutdown. Connection changes and power
 * events are rebroadcast as health intents, and getInstance() returns null until
 * getInstance(Context) has run.
 */
package org.eclipse.paho.mqttsn.gateway;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.mqttsn.gateway.core.BLEDispatcher;
import org.eclipse.paho.mqttsn.gateway.core.GWDispatcher;
import org.eclipse.paho.mqttsn.gateway.core.GatewayMsgHandler;
import org.eclipse.paho.mqttsn.gateway.core.OnHandlerEventListener;
import org.eclipse.paho.mqttsn.gateway.messages.Message;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.GwMqcpLwt;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.MqcpMessage;
import org.eclipse.paho.mqttsn.gateway.timer.TimerService;
import org.eclipse.paho.mqttsn.gateway.utils.Address;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayAddress;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.json.JSONObject;

public class GatewayController extends BroadcastReceiver implements OnHandlerEventListener {
	/**
	 * Shared by every registration; startGateway registers it so time changes and power plug or
	 * unplug events reach onReceive.
	 */
	private static final IntentFilter intentFilter = new IntentFilter();
	/**
	 * Assigned once, under the class lock, by getInstance(Context).
	 */
	private static GatewayController instance = null;
	static
	{
		intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
		intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
	}
	
	/**
	 * Each client's state; STARTING/STARTED and STOPPING/STOPPED make repeated start and stop
	 * calls return early.
	 */
	public enum enumRunState {
		UNKNOWN,
		STARTING,
		STARTED,
		STOPPING,
		STOPPED
	}
	
	/**
	 * Tracks the operation in progress: INITGATEWAY makes the first SETCONFIG start the gateway
	 * rather than restart it, and RESTARTGATEWAY makes onCommandEvent queue STARTGATEWAY once both
	 * clients stop.
	 */
	public enum enumControlState {
		INITGATEWAY,
		RESTARTGATEWAY,
		RESTARTSNCLIENT,
		READY
	}
	
	/**
	 * Commands consumed only by uiCmdExecThread; NOP is the idle value between commands.
	 */
	private enum enumCmd {
		NOP,
		SETCONFIG,
		STARTGATEWAY,
		STOPGATEWAY,
		STARTSNCLIENT,
		RESTARTSNCLIENT,
		STOPSNCLIENT,
		EXIT
	}
	
	private Context mainContext;
	private enumRunState SNClientState;
	private enumRunState GWClientState;
	/**
	 * Unbounded, so put never waits for space and fails only on interruption.
	 */
	private BlockingQueue<enumCmd> cmdQueue;
	
	private Boolean running;
	private GWDispatcher gwDispatcher;
	private BLEDispatcher bleDispatcher;
	
	private Timer restartTimer;
	private ShutDownHook shutdHook;
	
	/**
	 * The first call creates the instance, obtains the TimerService and dispatcher singletons and
	 * starts the worker thread; every call replaces mainContext with the given context.
	 */
	public static synchronized GatewayController getInstance(Context context) {
		if(instance == null) {
			instance = new GatewayController();
			TimerService.getInstance();
			instance.gwDispatcher = GWDispatcher.getInstance();
			instance.bleDispatcher = BLEDispatcher.getInstance();
			instance.uiCmdExecThread.start();
		}
		
		instance.mainContext = context;
		return instance;
	}
	
	public static synchronized GatewayController getInstance() {
		return instance;
	}
	
	private GatewayController() {
		running = false;
		SNClientState = enumRunState.UNKNOWN;
		GWClientState = enumRunState.UNKNOWN;
		cmdQueue = new LinkedBlockingQueue<enumCmd>();
	}
	
	/**
	 * Started only from getInstance(Context), after construction, so cmdQueue and both dispatchers
	 * are set by the time it runs.
	 */
	Thread uiCmdExecThread = new Thread(new Runnable()
	{
		private enumCmd uiCmd = enumCmd.NOP;
		
		@Override
		public void run() {
			synchronized(running) {
				running = true;
			}
			
			while(true) {
				synchronized(running) {
					if(!running) {
						break;
					}
				}
				try {
					// The 10-second timeout lets the loop recheck running even when no command
					// arrives; a timeout yields null and the loop polls again.
					uiCmd = cmdQueue.poll(10, TimeUnit.SECONDS);
					if(uiCmd == null) {
						continue;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					continue;
				}
				switch(uiCmd) {
				case EXIT:
					running = false;
					break;
				case STARTGATEWAY:
					startGateway();
					break;
				case STOPGATEWAY:
					stopGateway();
					break;
				case SETCONFIG:
					// The first configuration starts the gateway; later ones start a restart cycle
					// that stops both clients and relies on onCommandEvent to queue STARTGATEWAY.
					if(controlCommandState == enumControlState.INITGATEWAY) {
						startGateway();
					}
					else {
						restartGateway();
					}
					uiCmd = enumCmd.NOP;
					break;
				case STARTSNCLIENT:
					startSNClient();
					break;
				case STOPSNCLIENT:
					stopSNClient();
					break;
				case RESTARTSNCLIENT:
					// Cancels any pending delayed restart, so repeated requests do not stack
					// timers.
					if(restartTimer != null) {
						restartTimer.cancel();
					}
					
					controlCommandState = enumControlState.RESTARTSNCLIENT;
					if(SNClientState == enumRunState.STOPPED || 
							SNClientState == enumRunState.UNKNOWN) {
						startSNClient();
					}
					else {
						stopSNClient();
						restartTimer = new Timer();
						// The delay is the keep-alive period in seconds times 1000; for example,
						// 60 gives 60000 ms before RestartMqttSNTask starts the client again.
						restartTimer.schedule(new RestartMqttSNTask(), GWParameters.getKeepAlivePeriod() * 1000);
					}
					break;
				default:
					break;
				}
				uiCmd = enumCmd.NOP;
			}
		}
	});
	
	/**
	 * Uses the gateway address that startGWClient stores in GWParameters, which is why
	 * startGateway starts the GW client first.
	 */
	private synchronized void startSNClient() {
		if(SNClientState == enumRunState.STARTED || SNClientState == enumRunState.STARTING){
			return;
		}
		GatewayMsgHandler gwHandler = GatewayMsgHandler.getInstance(GWParameters.getGatewayAddress());
		gwHandler.initMqttsClientVector();
		SNClientState = enumRunState.STARTING;
		bleDispatcher.initialize(mainContext);
		bleDispatcher.registerListener(this);
		SNClientState = enumRunState.STARTED;
		// Completes only a pending SN-only restart; other control states are left for the caller
		// to set.
		if(controlCommandState == enumControlState.RESTARTSNCLIENT) {
			controlCommandState = enumControlState.READY;
		}
		GatewayLogger.log(3, "GC MQTT-SN Client Started");
	}
	
	private enumControlState controlCommandState = enumControlState.INITGATEWAY;
	
	private synchronized void startGWClient() {
		if(GWClientState == enumRunState.STARTED || GWClientState == enumRunState.STARTING){
			return;
		}
		GWClientState = enumRunState.STARTING;
		
		gwDispatcher.initialize(mainContext);
		InetAddress address = null;
		
		try {
			// If the local host cannot be resolved, the whole process exits with status 1.
			address = InetAddress.getLocalHost();
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
			
			GatewayLogger.log(5, "GatewwayController: Failed to create the address of the Gateway." +
					"Gateway cannot start.");
			System.exit(1);
		}
		int port = GWParameters.getUdpPort();
		// The address combines the gateway id, the local host and the configured UDP port; the
		// dispatcher keys the handler by it.
		GWParameters.setGatewayAddress(new GatewayAddress(GWParameters.getGwId(), address, port));
		GatewayMsgHandler gwHandler = GatewayMsgHandler.getInstance(GWParameters.getGatewayAddress());
		gwHandler.registerListener(this);
		gwDispatcher.putHandler(GWParameters.getGatewayAddress(), gwHandler);
		
		// start MQTT Client that connects to broker
		gwHandler.initialize(mainContext);
		
		GWClientState = enumRunState.STARTED;
		GatewayLogger.log(3, "GC MQTT Client Starting");
	}
	
	/**
	 * Registration exceptions are swallowed so that the clients still start.
	 */
	private void startGateway() {
		try {
			mainContext.registerReceiver(instance, intentFilter);
		} catch(Exception e) {}
		
		startGWClient();
		startSNClient();
		controlCommandState = enumControlState.READY;
	}
	
	/**
	 * Android throws when unregistering a receiver that is not registered; that exception is
	 * ignored so the clients are still stopped.
	 */
	private void stopGateway() {
		try {
			mainContext.unregisterReceiver(instance);
		} catch(Exception e) {}
		stopGWClient();
		stopSNClient();
		controlCommandState = enumControlState.READY;
	}
	
	/**
	 * Posts control messages to both dispatchers; SNClientState becomes STOPPED later, in
	 * onCommandEvent(SHUTDOWNSNCLIENT).
	 */
	private synchronized void stopSNClient() {
		if(SNClientState == enumRunState.STOPPED || SNClientState == enumRunState.STOPPING) {
			return;
		}
		SNClientState = enumRunState.STOPPING;
		
		if(gwDispatcher != null) {
			ControlMessage cmMsg = new ControlMessage();
			cmMsg.setMsgType(10);
			Message msg = new Message((Address) null);
			msg.setType(3);
			msg.setControlMessage(cmMsg);
			gwDispatcher.putMessage(msg);
		}
		if(bleDispatcher != null) {
			ControlMessage cmMsg = new ControlMessage();
			cmMsg.setMsgType(7);
			Message msg = new Message((Address) null);
			msg.setType(3);
			msg.setControlMessage(cmMsg);
			bleDispatcher.putMessage(msg);
		}
	}
	
	private synchronized void stopGWClient() {
		if(GWClientState == enumRunState.STOPPED || GWClientState == enumRunState.STOPPING) {
			// When already stopping or stopped, it replays the shutdown event so that the
			// both-stopped check and the restart logic still run.
			onCommandEvent(ActivityEvent.SHUTDOWNGWCLIENT);
			return;
		}
		GWClientState = enumRunState.STOPPING;
		if(gwDispatcher != null) {
			GatewayLogger.log(3, "GC sending control message to stop mqttClient");
			ControlMessage cmMsg = new ControlMessage();
			cmMsg.setMsgType(7);
			Message msg = new Message((Address) null);
			msg.setType(3);
			msg.setControlMessage(cmMsg);
			gwDispatcher.putMessage(msg);
		}
	}
	
	/**
	 * RESTARTGATEWAY is set before the stops, so the shutdown callbacks queue STARTGATEWAY once
	 * both clients report stopped.
	 */
	private void restartGateway() {
		try {
			mainContext.unregisterReceiver(instance);
		} catch(Exception e) {}
		
		controlCommandState = enumControlState.RESTARTGATEWAY;
		stopGWClient();
		stopSNClient();
	}
	
	/**
	 * Returns false only if interrupted while queuing.
	 */
	private boolean triggerCmdExec(enumCmd cmd) {
		try {
			cmdQueue.put(cmd);
			return true;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns at once; the worker thread performs the start.
	 */
	public void start() {
		triggerCmdExec(enumCmd.STARTGATEWAY);
	}
	
	public void stop() {
		triggerCmdExec(enumCmd.STOPGATEWAY);
	}
	
	public void restartSNClient() {
		triggerCmdExec(enumCmd.RESTARTSNCLIENT);
	}
	
	/**
	 * The parameters and the will topic and payload, built from a GwMqcpLwt with flag 0, are
	 * stored synchronously before SETCONFIG is queued.
	 */
	public synchronized boolean setConfiguration(Context ctx, JSONObject cfg) {
		GWParameters.initFromConfig(ctx, cfg);
		MqcpMessage lwtMsg = new GwMqcpLwt (GWParameters.getGwId(), GWParameters.getWillQoS());
		lwtMsg.setFlag((byte)0x00);
		GWParameters.setWillTopic(lwtMsg.getTopic());
		GWParameters.setWillMessage(lwtMsg.toBytes());
		
		return triggerCmdExec(enumCmd.SETCONFIG);
	}
	
	/**
	 * The message extra is added only when the message is non-null and non-empty.
	 */
	public void onLogEvent(final int logEvent,final int logLevel, final String message) {
		Intent loggingIntent = new Intent("com.torvetia.mqttsn.log")
			.putExtra("com.torvetia.mqttsn.loglevel", logLevel)
			.putExtra("com.torvetia.mqttsn.logevent", logEvent)
			.putExtra("com.torvetia.mqttsn.logtime", System.currentTimeMillis());
		
		if(message != null && !message.isEmpty()) {
			loggingIntent.putExtra("com.torvetia.mqttsn.logmessage", message);
		}
		mainContext.sendBroadcast(loggingIntent);
	}
	
	@Override
	public void onReceive(Context ctx, Intent incomunigIntent) {
		String intentAction = incomunigIntent.getAction();
		if(intentAction == null) {
			return;
		}
		
		GatewayLogger.log(3, "GC intent received: " + intentAction);
		// Queuing SETCONFIG after the first start leads to a full gateway restart.
		if(intentAction.equals(Intent.ACTION_TIME_CHANGED)) {
			GatewayLogger.log(3, "GC system time changed to " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			// The restart is queued so the worker thread runs it in order with other commands.
			triggerCmdExec(enumCmd.SETCONFIG);
		}
		if(intentAction.equals(Intent.ACTION_POWER_CONNECTED) || 
				intentAction.equals(Intent.ACTION_POWER_DISCONNECTED)) {
			Intent healthIntent = new Intent("com.torvetia.mqttsn.health");
			if(this.isCharging()) {
				healthIntent.putExtra("com.torvetia.mqttsn.healthstatus",
						GatewayHealthStatus.ONCHARGE.name());
			}
			else {
				healthIntent.putExtra("com.torvetia.mqttsn.healthstatus",
						GatewayHealthStatus.OFFCHARGE.name());
			}
			ctx.sendBroadcast(healthIntent);
		}
	}
			
	/**
	 * The last health status broadcast; onStatusEvent compares against it to suppress repeated
	 * broadcasts.
	 */
	private GatewayHealthStatus mqttsnGatewayStatus = GatewayHealthStatus.UNKNOWN;
	private int activityIdleCounter = 0;
	private int dataRate = 0;
	
	@Override
	public void onStatusEvent(ConnectState state) {
		Intent healthIntent = new Intent("com.torvetia.mqttsn.health");
		boolean statusChanged = false;
		
		switch(state) {
		case CONNECTED:
			if(mqttsnGatewayStatus != GatewayHealthStatus.BKCONNECT) {
				statusChanged = true;
			}
			mqttsnGatewayStatus = GatewayHealthStatus.BKCONNECT;
			healthIntent.putExtra("com.torvetia.mqttsn.healthstatus", GatewayHealthStatus.BKCONNECT.name());
			break;
		case STOPPED:
			if(mqttsnGatewayStatus != GatewayHealthStatus.STOPPED) {
				statusChanged = true;
			}
			mqttsnGatewayStatus = GatewayHealthStatus.STOPPED;
			healthIntent.putExtra("com.torvetia.mqttsn.healthstatus", GatewayHealthStatus.STOPPED.name());
			break;
		case NOT_CONNECTED:
			if(mqttsnGatewayStatus != GatewayHealthStatus.BKDISCONNECT) {
				statusChanged = true;
			}
			mqttsnGatewayStatus = GatewayHealthStatus.BKDISCONNECT;
			healthIntent.putExtra("com.torvetia.mqttsn.healthstatus", GatewayHealthStatus.BKDISCONNECT.name());
			break;
		case CONNECTING:
			if(mqttsnGatewayStatus != GatewayHealthStatus.UNKNOWN) {
				statusChanged = true;
			}
			mqttsnGatewayStatus = GatewayHealthStatus.UNKNOWN;
			healthIntent.putExtra("com.torvetia.mqttsn.healthstatus", GatewayHealthStatus.UNKNOWN.name());
			break;
		default:
			// Any other state is ignored, with no broadcast.
			return;
		}
		
		if(statusChanged) {
			mainContext.sendBroadcast(healthIntent);
			onLogEvent(1, 3, this.mqttsnGatewayStatus.name());
		}
	}
	
	@Override
	public void onCommandEvent(ActivityEvent command) {
		GatewayLogger.log(3,"Command: " + this.controlCommandState + " current: " + command);
		switch(command) {
		case SHUTDOWNGWCLIENT:
			gwDispatcher.stopDispatch();
			GWClientState = enumRunState.STOPPED;
			if(SNClientState == enumRunState.STOPPED) {
				onStatusEvent(ConnectState.STOPPED);
				if(controlCommandState == enumControlState.RESTARTGATEWAY) {
					triggerCmdExec(enumCmd.STARTGATEWAY);
				}
			}
			break;
		case SHUTDOWNSNCLIENT:
			bleDispatcher.stopDispatch();
			SNClientState = enumRunState.STOPPED;
			if(GWClientState == enumRunState.STOPPED) {
				onStatusEvent(ConnectState.STOPPED);
				if(controlCommandState == enumControlState.RESTARTGATEWAY) {
					triggerCmdExec(enumCmd.STARTGATEWAY);
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * A one-shot task that cancels its own timer after starting the SN client.
	 */
	class RestartMqttSNTask extends TimerTask {
		public void run() {
			startSNClient();
			restartTimer.cancel();
		}
	}
	
	public void removeShutDownHook() {
		if(shutdHook != null) {
			Runtime.getRuntime().removeShutdownHook(shutdHook);
		}
	}
	
	/**
	 * Stops both clients; removeShutDownHook removes it from the runtime only when shutdHook is
	 * set.
	 */
	private class ShutDownHook extends Thread
	{
		public void run() {
			stopSNClient();
			stopGWClient();
		}
	}
	
	public boolean isCustomConfigAvailable() {
		return GWParameters.isCustomConfigAvailable();
	}
	
	public int getKeepAlive() {
		return GWParameters.getKeepAlivePeriod();
	}
	
	public String getGatewayId() {
		return GWParameters.getGwId();
	}
	
	public String getBrokerURL() {
		return GWParameters.getBrokerURL();
	}
	
	public int getBrokerPort() {
		return GWParameters.getBrokerTcpPort();
	}
	
	public String getUsername() {
		return GWParameters.getUserName();
	}
	
	public String getPassword() {
		return GWParameters.getPassword();
	}
	
	/**
	 * The sticky ACTION_BATTERY_CHANGED intent is read with a null receiver; the plugged extra
	 * defaults to -1, which matches none of USB, AC or wireless, so the result is false.
	 */
	public Boolean isCharging() {
	    Intent batteryStatus = mainContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

	    int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
	    boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
	    boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
	    boolean deviceCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS;

	    return (usbCharge || acCharge || deviceCharge);
	}
	
	public String getSnFilter() {
		return GWParameters.getSnUuidFilter();
	}
	
	public byte[] getCert() {
		return GWParameters.getCert();
	}
	
	public byte[] getKey() {
		return GWParameters.getKey();
	}
	
	/**
	 * Returns silently when configFinder rejects the configuration; otherwise it sends a local
	 * DEVICE_UPDATE broadcast.
	 */
	public synchronized void setFinderConfiguration(Context ctx, JSONObject cfg) {
		if(!GWParameters.configFinder(ctx, cfg)) {
			return;
		}
		
		Intent intent = new Intent("DEVICE_UPDATE");
		LocalBroadcastManager.getInstance(mainContext).sendBroadcast(intent);
	}
}

/*
 * A single shared Timer drives repeating tasks, each keyed by either a network Address or a
 * Bluetooth device plus a control-message type. register records a task in the list and schedules
 * it at a fixed rate. On each firing the task wraps a ControlMessage of its type in a Message of
 * type 3 and posts it to GWDispatcher for an address, or to the BLEDispatcher singleton for a
 * device. The unregister methods cancel and drop either the first task matching a key and type, or
 * every task for a key.
 */
package org.eclipse.paho.mqttsn.gateway.timer;

import android.bluetooth.BluetoothDevice;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.eclipse.paho.mqttsn.gateway.core.BLEDispatcher;
import org.eclipse.paho.mqttsn.gateway.core.GWDispatcher;
import org.eclipse.paho.mqttsn.gateway.messages.Message;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.utils.Address;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

/**
 * Periodic timeout timers that post control messages to the dispatcher.
 */

public class TimerService {

	/**
	 * Created lazily by getInstance.
	 */
	private static TimerService instance = null;

	/**
	 * A java.util.Timer runs every task on one background thread, so a slow run delays the others.
	 */
	private Timer timer;
	private GWDispatcher gwDispatcher;
	
	/**
	 * Records the scheduled tasks so unregister can find and cancel them; Vector synchronizes each
	 * single call.
	 */
	private Vector<TimeoutTimerTask> timeoutTasks;

	/**
	 * Exactly one of address and device is set, chosen by the constructor; the other stays null,
	 * and that choice decides where run posts.
	 */
	public class TimeoutTimerTask extends TimerTask {

		Address address;

		BluetoothDevice device;
		public TimeoutTimerTask(Address address, int type) {
			this.address = address;
			device = null;
			this.type = type;
		}

		public TimeoutTimerTask(BluetoothDevice device, int type) {
			this.device = device;
			address = null;
			this.type = type;
		}
		
		int type;

		public Address getAddress() {
			return address;
		}

		public BluetoothDevice getDevice() {
			return device;
		}

		public int getType() {
			return type;
		}

		@Override
		public void run() {

			ControlMessage cm = new ControlMessage();
			cm.setMsgType(this.type);

			Message msg;
			// Address tasks post by address to the GWDispatcher; device tasks post by device to
			// the BLEDispatcher, whose handlers are keyed by device.
			if (address != null) {
				msg = new Message(address);
			}
			else {
				msg = new Message(device);
			}
				msg.setType(3);
				msg.setControlMessage(cm);

				if (address != null) {
					gwDispatcher.putMessage(msg);
				} else {
					BLEDispatcher.getInstance().putMessage(msg);
				}
		}

	}

	// period is given in seconds
	public void register(Address address, int type, int period) {
		// Seconds become milliseconds, so a period of 10 gives 10,000 ms, with the first firing
		// after that and then every 10,000 ms; a period of 0 makes scheduleAtFixedRate throw
		// IllegalArgumentException.
		int per = period * 1000;

		TimeoutTimerTask timeoutTimerTask = new TimeoutTimerTask(address, type);
		timeoutTasks.add(timeoutTimerTask);

		timer.scheduleAtFixedRate(timeoutTimerTask, per, per);
	}

    /**
     * Cancels only the first task whose address matches by Address.equal and whose type matches;
     * the break right after the removal keeps the shifted indices from mattering.
     */
    public void unregister(Address address, int type) {
        try {
            for (int i = 0; i < timeoutTasks.size(); i++) {
                TimeoutTimerTask timeoutTask = timeoutTasks.get(i);
                if (timeoutTask.getAddress() != null) {
                    if (timeoutTask.getAddress().equal(address) && timeoutTask.getType() == type) {
                        timeoutTasks.remove(i);
                        timeoutTask.cancel();
                        break;
                    }
                }
            }
        } catch (Exception e){
            GatewayLogger.log(5, "unregister A " + e.toString());
        }
    }


	// delay and period are given in seconds
	public void register(Address address, int type, int delay, int period) {
		// With delay 0 and period 5, the task runs at once and then every 5,000 ms.
		int dly = delay * 1000;
		int per = period * 1000;

		TimeoutTimerTask timeoutTimerTask = new TimeoutTimerTask(address, type);
		timeoutTasks.add(timeoutTimerTask);

		timer.scheduleAtFixedRate(timeoutTimerTask, dly, per);
	}

	public void register(BluetoothDevice device, int type, int period) {
		int per = period * 1000;

		TimeoutTimerTask timeoutTimerTask = new TimeoutTimerTask(device, type);
		timeoutTasks.add(timeoutTimerTask);

		timer.scheduleAtFixedRate(timeoutTimerTask, per, per);
	}

    /**
     * Matches devices with equals and, as with addresses, removes only the first task of the given
     * type.
     */
    public void unregister(BluetoothDevice device, int type) {
        try {
            for (int i = 0; i < timeoutTasks.size(); i++) {
                TimeoutTimerTask timeoutTask = timeoutTasks.get(i);
                if (timeoutTask.getDevice() != null) {
                    if (timeoutTask.getDevice().equals(device) && timeoutTask.getType() == type) {
                        timeoutTasks.remove(i);
                        timeoutTask.cancel();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            GatewayLogger.log(5, "unregister B " + e.toString());
        }
    }

	public void unregister(Address address) {
		try {
			// Walks backwards so that removing index i does not skip the element that would shift
			// into it; every task for the address is removed, whatever its type.
			for (int i = timeoutTasks.size()-1; i >= 0; i--) {
				TimeoutTimerTask timeoutTask = timeoutTasks.get(i);
				if (timeoutTask.getAddress() != null) {
					if (timeoutTask.getAddress().equal(address)) {
						timeoutTasks.remove(i);
						timeoutTask.cancel();
					}
				}
			}
		} catch (Exception e){
            GatewayLogger.log(5, "unregister C " + e.toString());
        }

	}

	public void unregister(BluetoothDevice device) {
		try {
			for (int i = timeoutTasks.size()-1; i >= 0; i--) {
				TimeoutTimerTask timeoutTask = timeoutTasks.get(i);
				if (timeoutTask.getDevice() != null) {
					if (timeoutTask.getDevice().equals(device)) {
						timeoutTasks.remove(i);
						timeoutTask.cancel();
						GatewayLogger.log(2, "Timer unregister: BLE");
					}
				}
			}
		} catch (Exception e) {
            GatewayLogger.log(5, "unregister D " + e.toString());
        }

	}

	public TimerService() {
		timer = new Timer();
		// The GWDispatcher is fetched once here and used by the run of every address task.
		gwDispatcher = GWDispatcher.getInstance();
		timeoutTasks = new Vector<TimeoutTimerTask>();
	}

	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public static synchronized TimerService getInstance() {
		if (instance == null) {
			instance = new TimerService();
		}
		return instance;
	}
}

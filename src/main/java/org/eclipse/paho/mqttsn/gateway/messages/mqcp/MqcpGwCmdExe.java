/*
 * Carries a command for the gateway to run on /mqcp/gw/v1/cmd/<device>. When found is true, the
 * payload after the header and flag is a two-byte command code, a two-byte argument length and
 * then the argument bytes. Otherwise encodeData returns the not-found frame with flag 0. parseData
 * reads the same layout from offset 8 and sets found only when the code is one of the five CMD
 * constants and the argument fits in data.
 */
package org.eclipse.paho.mqttsn.gateway.messages.mqcp;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MqcpGwCmdExe extends MqcpMessage {
	
	public static final int CMD_START = 1;
	public static final int CMD_RESTART = 2;
	public static final int CMD_STOP = 3;
	public static final int CMD_CLEAN = 4;
	public static final int CMD_RESET = 5;

	int cmd;
	byte[] arg;
	boolean found;
	
	public MqcpGwCmdExe(String device, byte flags, int qos, boolean found, int cmd) {
		
		// The header is chosen from found, so found has to be decided before the object is built.
		super(found ? MqcpMessage.MQCP_GW_COMMAND_EXE_HEADER : MqcpMessage.MQCP_NOT_FOUND_HEADER, flags, qos);
		topic = String.format(MQCP_GW_CMD_EXE_FMT, device); 
		this.found = found;
		this.cmd = cmd;
	}
	
	public MqcpGwCmdExe(String device, byte[] data, int qos) {
		
		super(data, qos); 
		topic = String.format(MQCP_GW_CMD_EXE_FMT, device);
	}
	
	@Override
	public byte[] encodeData() {
		
		if (found) {
			byte[] arg = this.arg != null ? this.arg : new byte[0];
			byte[] payload = new byte[4 + arg.length];
	
			// low two bytes of the big-endian int
			System.arraycopy(ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(cmd).array(), 2, payload, 0, 2);
			System.arraycopy(ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(arg.length).array(), 2, payload, 2, 2);
			
			if (arg.length > 0) {
				System.arraycopy(arg, 0, payload, 4, arg.length);
			}
				
			return payload;
		}
		
		return notFoundPayload();
    }

	public int getCmd() {
		return cmd;
	}
	
	public boolean isFound() {
		return found;
	}
	
	@Override
	public void parseData(byte[] data) {
		
		super.parseData(data);
		byte[] cmd = new byte[2];
		byte[] size = new byte[2];
		
		found = false;
		
		if (data.length < 10) return;

		System.arraycopy(data, 8, cmd, 0, 2);
		// The two code bytes are read as signed, so 0x00 0x03 gives 3, which is CMD_STOP.
		this.cmd = new BigInteger(cmd).intValue();
		
		if (this.cmd != CMD_START && this.cmd != CMD_RESTART && this.cmd != CMD_STOP && this.cmd != CMD_CLEAN && this.cmd != CMD_RESET) {
			return;
		}
		
		if (data.length < 12) return;
		
		System.arraycopy(data, 10, size, 0, 2);
		// The length is read as unsigned. For example, 0x00 0x05 means five argument bytes, so
		// data must be at least 17 bytes long.
		int arglen = new BigInteger(1, size).intValue();
		
		if (data.length < 12 + arglen) {
			return;
		}
		
		if (arglen > 0) {
			arg = new byte[arglen];	
			System.arraycopy(data, 12, arg, 0, arg.length);
		}
		
		found = true;
	}
}

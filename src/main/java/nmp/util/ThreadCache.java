package nmp.util;

import android.app.usage.UsageEvents;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.channels.SelectionKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.codec.ReusableByteArrayStream;
import app.stream2.StreamPacket;
import app.vpn.parser.ParserModules;
import app.vpn.parser.ParserResultCache;
import oblanix.HeaderCacheFactory;
import oblanix.Ipv4HeaderCache;
import ipv6.packet.Ipv6HeaderCache;
import ipv6.packet.Ipv6HeaderCacheFactory;

/**
 * Scratch objects for each thread, kept in a map keyed by Thread that every VPN thread may write
 * to. Entries stay until clear is called, so threads that have ended keep their buffers.
 */
public class ThreadCache {
	public ThreadCache(){}

	private final String tag = "VPN:ThreadCache";
	private final String clearLabel = "clear - size: ";

	private static final ThreadCache instance = new ThreadCache();

	public static ThreadCache getInstance() {
		return instance;
	}

	private final Map buffersByThread = new ConcurrentHashMap();

	public String describe(StringBuilder buffer) {
		Set keySet = this.buffersByThread.keySet();
		int bufferSize = keySet.size();
		Thread[] threadArray = (Thread[]) keySet.toArray(new Thread[bufferSize]);
		buffer.delete(0, buffer.length());
		buffer.append(this.tag);
		buffer.append(":");
		buffer.append(" ");
		for(int i=0; i <bufferSize; i++) {
			buffer.append(threadArray[i].getName());
			buffer.append(" ");
		}
		return buffer.toString();
	}

	/**
	 * Only drops the map entries. A ThreadBuffers already handed out stays in use, and the next
	 * getBuffers call on that thread creates a new one.
	 */
	public void clear(){
		Log.d(this.tag, this.clearLabel + this.buffersByThread.keySet().size());
		this.buffersByThread.clear();
		Log.d(this.tag, this.clearLabel + this.buffersByThread.keySet().size());
	}

	/**
	 * Creates the entry the first time the calling thread asks. Objects returned here belong to
	 * that thread and should not be passed to another.
	 */
	public ThreadBuffers getBuffers(){
		Thread thread = Thread.currentThread();
		ThreadBuffers bufferMap = (ThreadBuffers) this.buffersByThread.get(thread);
		if(bufferMap == null){
			bufferMap = new ThreadBuffers();
			this.buffersByThread.put(thread, bufferMap);
		}
		return bufferMap;
	}

	/**
	 * Each getter creates its object on first use and returns the same instance after that, so
	 * callers must reset its contents before reuse.
	 */
	public final class ThreadBuffers {
		public final StringBuilder builder = new StringBuilder();
		private ByteArrayOutputStream outputStream;
		private UsageEvents.Event usageEvent;
		private Ipv4HeaderCache helperOne;
		private Ipv6HeaderCache helperTwo;
		private ParserModules scratchV;
		private List listBuffer;
		private ParserResultCache scratchX;
		private SelectionKey[] keyArray;
		private StreamPacket[] recordArray;

		public ByteArrayOutputStream getOutputStream() {
			if (outputStream == null) {
				outputStream = new ReusableByteArrayStream(65535);
			}
			return outputStream;
		}

		public UsageEvents.Event getUsageEvent() {
			if (usageEvent == null) {
				usageEvent = new UsageEvents.Event();
			}
			return usageEvent;
		}

		public Ipv4HeaderCache getIpv4HeaderCache() {
			if (helperOne == null) {
				helperOne = HeaderCacheFactory.getInstance().createCache();
			}
			return helperOne;
		}

		public Ipv6HeaderCache getIpv6HeaderCache() {
			if (helperTwo == null) {
				helperTwo = Ipv6HeaderCacheFactory.getInstance().newHeaderCache();
			}
			return helperTwo;
		}

		public ParserModules getScratchV() {
			if (scratchV == null) {
				scratchV = new ParserModules();
			}
			return scratchV;
		}

		public List getList() {
			if (listBuffer == null) {
				listBuffer = new ArrayList();
			}
			return listBuffer;
		}

		public ParserResultCache getScratchX() {
			if (scratchX == null) {
				scratchX = new ParserResultCache();
			}
			return scratchX;
		}

		/**
		 * Arrays only grow. A returned array can be longer than newSize and still hold old entries
		 * past it.
		 */
		public SelectionKey[] getKeys(int newSize) {
			if(keyArray == null || keyArray.length < newSize){
				keyArray = new SelectionKey[newSize];
			}
			return keyArray;
		}

		/**
		 * Follows the same growth rule as getKeys.
		 */
		public StreamPacket[] getRecords(int newSize) {
			if (recordArray == null || recordArray.length < newSize) {
				recordArray = new StreamPacket[newSize];
			}
			return recordArray;
		}
	}
}

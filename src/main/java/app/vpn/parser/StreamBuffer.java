package app.vpn.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.util2.CrashlyticsUtil;
import app.util2.ErrorReporter;
import nmp.util.ThreadCache;
import nielsen.metersdk.localvpn.parser.ParserResult;

/**
 * Per-stream byte buffer. Input segments queue up by direction, and readers split a prefix off the
 * front segment, sized by a LengthDetector.
 */
public class StreamBuffer {

    private final String logTag = "NMP:DataStream";
    private final DebugGuard checks = DebugGuard.getInstance();
    private final DirectionRegistry sentinels = DirectionRegistry.getInstance();
    private final StreamStates states = StreamStates.getInstance();
    private final ParserResultUtil cacheManager = ParserResultUtil.getInstance();
    private final ListRegistry emptyBuffers = ListRegistry.getInstance();

    private final String loopBytesToReadMsg = "get - loop - bytes_to_read: ";
    private final String bytesToReadMsg = "get - bytes_to_read: ";
    private final String getMoreDataResumeMsg = "get - get_more_data - resume";

    private final String getnBytesMsg = "getn - nBytesToRead: ";
    private final String getMoreDataSizeMsg = "get_more_data - size: ";
    private final String endStreamQueueMsg = "get_more_data - offer Payload to end stream queue size: ";
    private final String streamSwitchQueueMsg = "get_more_data - offer Payload for stream switch queue size: ";
    private final String endOfStreamMsg = "get_more_data - end of stream";
    private final String noMoreDataMsg = "get_more_data - no more data - continue later";
    private final String endOfStream2Msg = "get_more_data - end of stream 2";
    private final String returnNoErrorMsg = "get_more_data - return no error";
    private final String tooMuchDataMsg = "get_more_data - to much data probably error";
    private final String sourceDataSizeMsg = "get_more_data - source data size: ";
    private final String sourceDataNullMsg = "get_more_data - source data was null";
    private final String sourcePayloadNullMsg = "get_more_data - source payload data was null";
    private final String waitForContinueMsg = "get_more_data - wait for continue - source data was on wait for continue data data";
    private final String startQueueSizeMsg = "get_more_data - start queue size: ";
    private final String sourcePayloadSizeMsg = "get_more_data - source payload data size: ";

    private final String nextQueResume2Msg = "next_que - get_more_data - resume2";

    private final String nextQueResume3Msg = "next_que - get_more_data - resume3";
    private final String nextQueSizeMsg ="next_que - size: ";
    private final String nextQueFoundEndMsg  = "next_que - found end";
    private final String nextQueTakeMsg = "next_que - take from queue - queue size: ";
    private final String nextQueClearFrontMsg = "next_que - clear front data";
    private final String nextQueLoopingMsg = "next_que - looping - local resume3: ";
    private final String nextQueReturnMsg = "next_que - return";
    private final String continueLaterMsg = "continue later";

    private final String continueLater2Msg = "continue later 2";
    private final String saveForContinueMsg = "get_more_data - save for continue";
    private final String matchDataSizeMsg = "match - data size: ";

    private final String searchVecSizeMsg = " search_vec size: ";
    private final String matchMaxResultMsg = "match - max result: 0";
    private final String matchOtherResultMsg = "match - other result: -1";
    private final String infiniteLoopMsg = "Found Possible Infinite Loop count: ";

    /**
     * Last queued segment; new input in the same direction is appended to it. It is left as is by
     * reset and read only while pending is non-empty.
     */
    private PayloadEntry tailSegment;

    public PayloadEntry inputSegment;
    public StreamPosition position;
    private final Queue pending;

    private final FixedLengthMatcher fixedMatcher;
    final DelimiterMatcher delimiterMatcher;
    public boolean paused;
    public boolean needsResume;
    public boolean needsRestart;
    public boolean resumePoint4;
    public boolean resumePoint5;
    public boolean resumePoint6;
    public boolean resumePoint7;
    public final String streamName;
    public long streamId;
    public long streamLength;
    /**
     * Shared placeholder that inputSegment becomes once its data is taken. It belongs to this
     * buffer, so reset and the queue drain never recycle it.
     */
    final public PayloadEntry emptySegment =  new PayloadEntry();

    public ParserResult parserResult;

    public StreamBuffer(StreamPosition position,
                        PayloadEntry newData,
                        long streamId,
                        String streamURL,
                        long streamLength) {

        pending =  new ConcurrentLinkedQueue();
        fixedMatcher = new FixedLengthMatcher();
        delimiterMatcher = new DelimiterMatcher();

        this.position = position;
        inputSegment = newData;
        streamName = streamURL;
        this.streamId = streamId;
        this.streamLength = streamLength;

        // Points at the shared empty list, so a consumed input still has non-null payloads.
        emptySegment.setPayloads(emptyBuffers.entries);
    }
    // Returns the index at which the whole delimiter starts, or -1 if it is not found.
    private int findSequence(List list, String string) {
        int i = string.length();
        Objects.requireNonNull(checks);
        // j counts delimiter chars matched so far (-1 when no match is in progress); k is the
        // index where that match began.
        int j = -1;
        int k = -1;
        for (int m = 0; m < list.size(); m++) {
            if (j == -1) {
                Byte b = (Byte)(list.get(m));
                if (b != null) {
                    // A char is compared with a signed byte, so only delimiter chars 0..127 can
                    // ever match. An empty delimiter throws here once the list has a byte.
                    if (string.charAt(0) ==  b.byteValue()) {
                        j = 1;
                        k = m;
                    }
                } else {
                    CrashlyticsUtil logger = CrashlyticsUtil.getInstance();
                    Objects.requireNonNull(ErrorReporter.getInstance());
                    logger.logError("NMP:DataStream", "Exception", new Exception());
                    j = -1;
                    k = -1;
                }
            } else if (string.charAt(j) == ((Byte)list.get(m)).byteValue()) {
                j++;
            } else {
                // Restart the search at the byte after the failed match start.
                m = k;
                j = k = -1;
            }
            if (j == i)
                break;
        }
        // A match still partial at the end of the list counts as not found, so the caller waits
        // for more bytes.
        if (j != i)
            k = -1;
        return k;
    }
    /**
     * Flags are set, and the buffer handed to the session parser's queue, only when that parser
     * exists. The result is always done.
     */
    private StreamState finishSegment(PayloadEntry payload, boolean pause, boolean resumeFlag, boolean restart) {
        if (payload.payloads != null)
            Objects.requireNonNull(checks);
        StreamParser2 parser = cacheManager.session.parser;
        if (parser != null) {
            if (pause)
                paused = true;
            if (resumeFlag)
                needsResume = true;
            if (restart)
                needsRestart = true;
            parser.enqueue(this);
            Objects.requireNonNull(checks);
        }
        Objects.requireNonNull(checks);
        return states.done;
    }
    /**
     * Rebinds the buffer to another stream and clears all flags. The old input and every queued
     * segment go back to the thread's pool, except emptySegment. streamName keeps its first value.
     */
    public void reset(StreamPosition pos, PayloadEntry payload, long streamId, long streamLength) {
        position = pos;
        if (inputSegment != null && inputSegment != emptySegment && !pending.contains(inputSegment))
            ThreadCache.getInstance().getBuffers().getScratchV().payloadEntries.recycle(inputSegment);
        inputSegment = payload;
        this.streamId = streamId;
        this.streamLength = streamLength;
        ThreadCache.ThreadBuffers buffers = ThreadCache.getInstance().getBuffers();
        while (!pending.isEmpty()) {
            PayloadEntry item = (PayloadEntry)pending.poll();
            if (item != emptySegment)
                buffers.getScratchV().payloadEntries.recycle(item);
        }
        emptySegment.setPayloads(emptyBuffers.entries);
        paused = false;
        needsResume = false;
        needsRestart = false;
        resumePoint4 = false;
        resumePoint5 = false;
        resumePoint6 = false;
        resumePoint7 = false;
    }
    // Splits the detected prefix off the front segment; otherwise pulls in more input and retries.
    public List readChunk(LengthDetector measurer, StreamState expectedState) {
        StreamState state;
        StreamStates localStates;
        do {
            // Only the front segment is measured; bytes in later segments never join a chunk.
            if (!pending.isEmpty() && ((PayloadEntry)pending.peek()).payloads != null) {
                int len = measurer.detectLength(((PayloadEntry)pending.peek()).payloads);
                if (len >= 0 && !paused) {
                    Objects.requireNonNull(checks);
                    List entries = ((PayloadEntry)pending.peek()).payloads;
                    List tail = new ArrayList();
                    int idx = len;
                    // The front segment keeps the bytes after len and the caller gets the first
                    // len. Example: 10 bytes, len 4: returns bytes 0..3 and 6 remain queued.
                    while (idx < entries.size())
                        tail.add((Byte)entries.get(idx++));
                    ((PayloadEntry)pending.peek()).payloads = tail;
                    List head = new ArrayList();
                    idx = 0;
                    while (idx < len)
                        head.add((Byte)entries.get(idx++));
                    return head;
                }
            }
            Objects.requireNonNull(checks);
            // While paused with more than one segment queued, nothing is read and no input is
            // pulled in.
            if (paused && pending.size() > 1) {
                localStates = states;
                if (expectedState != localStates.ready) {
                    StreamState blockedState = localStates.blocked;
                }
                return null;
            }
            if (paused)
                Objects.requireNonNull(checks);
            // The pause is cleared before pulling input so the next pass can split a chunk.
            paused = false;
            state = enqueueSegment(true, false, false);
            localStates = states;
            // done returns the shared empty list; callers tell it apart by identity.
            if (state == localStates.done) {
                Objects.requireNonNull(checks);
                return emptyBuffers.entries;
            }
        } while (state == localStates.ready);
        return null;
    }
    /**
     * Direction of the front segment, or unknown when nothing is queued.
     */
    Direction peekType() {
        if (pending.size() == 0)
            return sentinels.unknown;
        return ((PayloadEntry)pending.peek()).direction;
    }
    // Moves the input segment into the queue, merging it with the tail when the direction matches.
    public StreamState enqueueSegment(boolean paused,
                                      boolean needsResume,
                                      boolean needsRestart) {
        // A queued tail without payloads is still waiting for data, so no input is merged yet.
        if (!pending.isEmpty() &&
                tailSegment.payloads == null) {
            Objects.requireNonNull(checks);
            return states.needsData;
        }
        PayloadEntry newSegment = inputSegment;
        if (newSegment == null) {
            Objects.requireNonNull(checks);
        } else if (newSegment.payloads == null) {
            Objects.requireNonNull(checks);
        } else if (newSegment == (inputSegment = emptySegment)) {
            Objects.requireNonNull(checks);
            return finishSegment(newSegment, paused, needsResume, needsRestart);
        }
        // With no input, an entry from the pool is queued; if it has no payloads, the call ends
        // with needsData.
        if (newSegment == null) {
            newSegment = ThreadCache.getInstance().getBuffers()
                    .getScratchV().payloadEntries.obtain(null);
            pending.offer(newSegment);
            tailSegment = newSegment;
            Objects.requireNonNull(checks);
        } else if (!pending.isEmpty() && newSegment == tailSegment) {
            // The input is already the queued tail; its data is in place.
            Objects.requireNonNull(checks);
        } else if (!pending.isEmpty()) {
            // Directions are compared by identity; a different direction starts a new queued
            // segment.
            if (newSegment.direction == tailSegment.direction &&
                    newSegment.payloads != null) {
                // The merged tail is capped at 1,000,000 bytes. Past that, the input is dropped
                // (it was already replaced by emptySegment) and done is returned.
                if (tailSegment.payloads.size() + newSegment.payloads.size() > 1000000) {
                    CrashlyticsUtil logger = CrashlyticsUtil.getInstance();
                    Objects.requireNonNull(ErrorReporter.getInstance());
                    logger.logError("NMP:DataStream", "Exception", new Exception(tooMuchDataMsg));
                    return states.done;
                }
                tailSegment.payloads.addAll(newSegment.payloads);
                Objects.requireNonNull(checks);
            } else {
                pending.offer(newSegment);
                tailSegment = newSegment;
                Objects.requireNonNull(checks);
            }
        } else {
            pending.offer(newSegment);
            tailSegment = newSegment;
            Objects.requireNonNull(checks);
        }
        if (tailSegment.payloads == null) {
            Objects.requireNonNull(checks);
            return states.needsData;
        }
        Objects.requireNonNull(checks);
        return states.ready;
    }
    /**
     * Yields exactly n bytes from the front segment, or null until that many are queued. The
     * matcher is shared, so calls must not overlap.
     */
    public List readBytes(int n, StreamState expectedState) {
        int len = n;
        Objects.requireNonNull(checks);
        FixedLengthMatcher matcher = fixedMatcher;
        matcher.length = len;
        return readChunk(matcher, expectedState);
    }

    /**
     * Drops the current front data and pulls input until enqueueSegment reports done. Returns the
     * next segment's direction if one was queued, or null. Gives up with unknown after 10,000
     * passes.
     */
    Direction advanceState(boolean resetResumeFlags) {
        int attempts = 0;
        do {
            Objects.requireNonNull(checks);
            if (++attempts > 10000) {
                CrashlyticsUtil logger = CrashlyticsUtil.getInstance();
                Objects.requireNonNull(ErrorReporter.getInstance());
                logger.logError("NMP:DataStream", "Exception",
                        new Exception("Found Possible Infinite Loop count: " + attempts));

                Objects.requireNonNull(checks);
                return sentinels.unknown;
            }
            // While a resume or restart is pending, queued data is kept and only the flag is
            // cleared this pass.
            if (!needsResume && !needsRestart) {
                Objects.requireNonNull(checks);
                if (pending.size() > 0) {
                    if (((PayloadEntry)pending.peek()).payloads == null) {
                        Objects.requireNonNull(checks);
                        return sentinels.unknown;
                    }
                    // With two or more segments, the front one is recycled and the new front's
                    // direction returned at once.
                    if (pending.size() > 1) {
                        PayloadEntry head = (PayloadEntry)pending.poll();
                        ThreadCache.getInstance().getBuffers().getScratchV().payloadEntries.recycle(head);
                        Objects.requireNonNull(checks);
                        return ((PayloadEntry)pending.peek()).direction;
                    }
                    // A single segment is emptied, not removed, so it stays the tail for later
                    // merges.
                    Objects.requireNonNull(checks);
                    ((PayloadEntry)pending.peek()).payloads.clear();
                }
            }
            if (needsResume) {
                Objects.requireNonNull(checks);
                needsResume = false;
            }
            if (needsRestart) {
                Objects.requireNonNull(checks);
                needsRestart = false;
            }
        } while (states.done !=
                enqueueSegment(false, !resetResumeFlags, resetResumeFlags));
        Objects.requireNonNull(checks);
        return null;
    }

    /**
     * Returns bytes up to and including the delimiter. Example: delimiter "\r\n" at index 5 gives
     * 7 bytes. Null means more data is needed, or more than maxLength bytes came without a
     * delimiter.
     */
    public List readUntil(String delimiter, int maxLength, StreamState expectedState) {
        DelimiterMatcher matcher = delimiterMatcher;
        matcher.overflowed = false;
        matcher.maxLength = maxLength;
        matcher.offset = delimiter.length();
        matcher.delimiter = delimiter;
        List result = readChunk(matcher, expectedState);
        if (result == emptyBuffers.entries) {
            return result;
        }
        // An overflow splits off an empty list; null is returned instead.
        if (result != null && delimiterMatcher.overflowed) {
            StreamStates localStates = states;
            if (expectedState != localStates.ready) {
                StreamState waitingState = localStates.waiting;
            }
            return null;
        }
        return result;
    }

    private final class FixedLengthMatcher extends LengthDetector {
        public int length;

        @Override
        public int detectLength(List data) {
            int size = data.size();
            int len = length;
            // length 0 matches at once and yields an empty list.
            return size < len ? -1 : len;
        }
    }

    final class DelimiterMatcher extends LengthDetector {
        public int maxLength;

        public int offset;

        public String delimiter;

        public boolean overflowed = false;

        @Override
        public int detectLength(List data) {
            int idx = findSequence(data, delimiter);
            if (idx != -1) {
                // offset is set to the delimiter length, so the delimiter is included in the
                // chunk.
                return idx + offset;
            }
            // With no delimiter in over maxLength bytes, returning 0 makes readChunk split off
            // nothing.
            if (data.size() > maxLength) {
                overflowed = true;
                Objects.requireNonNull(checks);
                return 0;
            }
            Objects.requireNonNull(checks);
            return -1;
        }
    }

}

package app.vpn.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.util2.CrashlyticsUtil;
import app.util2.ErrorReporter;
import nmp.util.ThreadCache;
import net.tls.TlsProtoParser;
import protocol.parser.DtlsProtoParser;

/**
 * Feeds each stream's bytes to HTTP, TLS and DTLS parsers and keeps the open stream buffers.
 */
public class HttpStreamParser extends StreamParser2 {
    private final String logTag = "NMP:HttpParser";
    private final DebugGuard guard = DebugGuard.getInstance();
    private final DirectionRegistry constants = DirectionRegistry.getInstance();
    private final boolean isStreaming = true;
    private final String continueMsg = "Continue DataStream";
    private final String continueWithPayloadMsg = "Continue DataStream - with new payload size: ";
    private final String newStreamMsg = "New DataStream";
    private final String skipParseMsg = "parser_fn - skipping to parse HTTP";
    private final String needContinuationMsg = "parser_fn - Need continuation for resume ";
    private final ArrayList<StreamBuffer> streams = new ArrayList<>();

   protected  ResultSink parseBuffer;

   protected ParserBase continuationParser;

   protected int maxLookahead;

   protected final ParserBase[] parsers;
   protected ResultSink sourceBuffer;

   public HttpStreamParser(StringBuilder dump) {
       LastResultDumper dumper = new LastResultDumper(dump);
       sourceBuffer = dumper;
       RecordFilter filter = new RecordFilter(dumper);
       parseBuffer = filter;
       // HTTP goes first in the list, so it is tried before TLS and DTLS. All three write through
       // the same RecordFilter into the dumper.
       continuationParser = new HttpProtoParser(filter);

       List<ParserBase> tmpParsers = new ArrayList<>();
       tmpParsers.add(continuationParser);
       tmpParsers.add(new TlsProtoParser(parseBuffer));
       tmpParsers.add(new DtlsProtoParser(parseBuffer));

       parsers =  new ParserBase[tmpParsers.size()];
       for (int m = 0, n = tmpParsers.size(); m < n; ++m) {
           parsers[m] = tmpParsers.get(m);
       }

       // The look-ahead is the largest line limit among the parsers.
       maxLookahead = 0;
       for (int k = 0, n = parsers.length; k < n; k++) {
           int c = parsers[k].getLineLimit();
           if (maxLookahead < c)
               maxLookahead = c;
       }
   }

    @Override
    public void handle(StreamPosition streamPosition, PayloadEntry dataSource, TokenRegistrar registrar, FlowRecord record, StringBuilder dump) {

       Objects.requireNonNull(guard);
       StreamBuffer sessionStream = findOrCreate(streamPosition, dataSource, registrar, record);
       // A stream stuck at resume points 4 to 7 is logged and skipped without reading data.
       // registrar must be non-null for a new stream, or this dereferences null.
       if (sessionStream.resumePoint4) {
           CrashlyticsUtil logger = CrashlyticsUtil.getInstance();
           Objects.requireNonNull(ErrorReporter.getInstance());
           logger.logError("NMP:HttpParser", "Exception", new Exception(needContinuationMsg + 4));
           return;
       }
       if (sessionStream.resumePoint5) {
           CrashlyticsUtil logger = CrashlyticsUtil.getInstance();
           Objects.requireNonNull(ErrorReporter.getInstance());
           logger.logError("NMP:HttpParser", "Exception", new Exception(needContinuationMsg + 5));
           return;
       }
       if (sessionStream.resumePoint6) {
           CrashlyticsUtil logger = CrashlyticsUtil.getInstance();
           Objects.requireNonNull(ErrorReporter.getInstance());
           logger.logError("NMP:HttpParser", "Exception", new Exception(needContinuationMsg + 6));
           return;
       }
       if (sessionStream.resumePoint7) {
           CrashlyticsUtil logger = CrashlyticsUtil.getInstance();
           Objects.requireNonNull(ErrorReporter.getInstance());
           logger.logError("NMP:HttpParser", "Exception", new Exception(needContinuationMsg + 7));
           return;
       }
       // A pending resume or restart goes straight back to the HTTP parser with no new data.
       if (sessionStream.needsResume || sessionStream.needsRestart) {
           Objects.requireNonNull(guard);
           continuationParser.parse(null, registrar, record, sessionStream, dump);
           return;
       }
       // Needs maxLookahead bytes queued; fewer yields null and the stream waits.
       List<Byte> data = sessionStream.readBytes(maxLookahead, null);
       if (data == null) {
           return;
       }
       int n = parsers.length;
       // Parsers are tried in order on the same bytes. A match by HTTP, or a zero result from
       // another parser, stops the loop.
       for (int i = 0; i < n; i++) {
           if (parsers[i].startsWithMethod(data)) {
               int totalParsed = parsers[i].parse(data, registrar, record, sessionStream, dump);
               if (parsers[i] == continuationParser) {
                   return;
               }
               if (totalParsed == 0) {
                   return;
               }
           }
       }
   }

    @Override
    public void enqueue(StreamBuffer stream) {
        streams.add(stream);
    }

    @Override
    public void removeById(long streamId) {
           StreamBuffer toRemove = null;
           for (int n = streams.size(), i = 0; i < n; i++) {
               if (streams.get(i).streamId == streamId) {
                   toRemove = streams.get(i);
               }
           }
           if (toRemove != null) {
               streams.remove(toRemove);
               ThreadCache.getInstance().getBuffers().getScratchV().streamBuffers.recycle(toRemove);
           }
       }

    @Override
    public StreamBuffer findOrCreate(StreamPosition streamPosition, PayloadEntry dataSource, TokenRegistrar registrar, FlowRecord record) {

        for (int n = streams.size(), i = 0; i < n; i++) {
            if (streams.get(i).streamId == record.streamId) {
                StreamBuffer st = streams.get(i);
                if (registrar == null) {
                    Objects.requireNonNull(guard);
                } else {
                    PayloadEntry payloadEntry = ThreadCache.getInstance()
                            .getBuffers()
                            .getScratchV().payloadEntries.obtain(null);


                    // If both directions have data, this one is queued before the inbound block
                    // below takes the input. The previous input is replaced without being recycled.
                    if (record.outPayloads != null && record.outPayloads.size() > 0) {
                        payloadEntry.direction = constants.outbound;
                        payloadEntry.payloads = record.outPayloads;
                        st.inputSegment = payloadEntry;
                    }


                    if (record.inPayloads != null && record.inPayloads.size() > 0) {
                        if (st.inputSegment == payloadEntry) {
                            st.enqueueSegment(false, false, false);
                            payloadEntry = ThreadCache.getInstance().getBuffers().getScratchV().payloadEntries.obtain(null);
                        }
                        payloadEntry.direction = constants.inbound;
                        payloadEntry.payloads = record.inPayloads;
                        st.inputSegment = payloadEntry;
                    }

                    Objects.requireNonNull(guard);
                }
                return st;
            }
        }
        // A new buffer is not listed here; it joins the list through enqueue. Without a registrar,
        // an unknown stream gives null.
        if (registrar != null) {
            Objects.requireNonNull(guard);
            return ThreadCache.getInstance().getBuffers()
                    .getScratchV().streamBuffers.obtain(streamPosition, dataSource, record);
        }
        return null;
    }
}

/*
 * Writes a span context into a carrier under one header, whose value is the trace id text, a
 * slash, the span id as unsigned decimal, and o=1 or o=0 from the context's flag.
 */
package app.trace;

import J2.q_2;
import J2.r_2;
import J2.v_2;
import J2.x_2;

import com.google.common.base.Preconditions;
import com.google.common.primitives.UnsignedLongs;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/** Cloud Trace Context format that writes a string like TRACE_ID/SPAN_ID;o=TRACE_TRUE into a carrier. */
final class CloudTraceFormat extends L2.a_2 {
    static final List headerNames = Collections.singletonList("X-Cloud-Trace-Context");
    static final v_2 sampledOptions = v_2.a().b(true).a();
    static final v_2 unsampledOptions = v_2.b;

    static final int version = 3;
    private static final x_2 defaultTraceState = x_2.b().b();

    /**
     * Big-endian read: more than eight bytes overflow the buffer, and fewer leave the low-order
     * bytes zero. E.g. seven zero bytes then 01 gives 1.
     */
    private static long spanIdToLong(r_2 spanId) {
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.put(spanId.c());
        return bb.getLong(0);
    }

    @Override
    public void a(q_2 spanContext, Object carrier, L2.a_2.c_2 setter) {
        Preconditions.checkNotNull(spanContext, "spanContext");
        Preconditions.checkNotNull(setter, "setter");
        Preconditions.checkNotNull(carrier, "carrier");
        StringBuilder sb = new StringBuilder();
        sb.append(spanContext.b().c());
        sb.append('/');
        // Unsigned formatting keeps ids with the top bit set positive, e.g. all-FF bytes print as
        // 18446744073709551615.
        sb.append(UnsignedLongs.toString(spanIdToLong(spanContext.a())));
        sb.append(";o=");
        sb.append(spanContext.c().d() ? '1' : '0');
        setter.put(carrier, "X-Cloud-Trace-Context", sb.toString());
    }
}

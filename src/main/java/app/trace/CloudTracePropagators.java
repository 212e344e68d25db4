package app.trace;

/** Factory to create Propagtors to use with Cloud Trace. */
public abstract class CloudTracePropagators {
    /** Creates a Propagator for the Cloud Trace Context Format */
    public static L2.a_2 create() {
        // Each call returns a new CloudTraceFormat.
        return new CloudTraceFormat();
    }
}

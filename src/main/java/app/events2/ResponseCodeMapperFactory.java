package app.events2;

/**
 * A data store event that names its xsi type in the debug line.
 */
public abstract class ResponseCodeMapperFactory extends DbEvent {
    public final String xsiType;

    public ResponseCodeMapperFactory(int type, String xsiType) {
        super(type);
        this.xsiType = xsiType;
    }
}

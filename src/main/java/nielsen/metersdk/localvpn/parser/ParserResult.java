package nielsen.metersdk.localvpn.parser;

/**
 * Result of one parsed flow; size is the byte count it covers.
 */
public class ParserResult {
    public long size;
}

package meter;
public class MeterCollectorFactory { public static MeterCollector getCollector(android.content.Context c){return new MeterCollector();} }

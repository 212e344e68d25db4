package meter;
public class MeterCollector {
  public void clearListeners(){} public void addListener(JsonCallback c){}
  public void send(int a, app.util2.EventLogRequestListener l, String k, boolean b){}
  public void clear(android.content.Context c){} public void recordError(String s){}
  public void addHeartbeatInfo(org.json.JSONObject o, boolean b, String r){}
  public org.json.JSONObject getWebId(){return null;}
}

package app.util2;
public class MeterJsonUtility { public static MeterJsonUtility getInstance(){return new MeterJsonUtility();}
 public void addTdcpData(org.json.JSONObject r, android.content.Context c, String b, String t, String reason){
  try { org.json.JSONObject tdcp = new org.json.JSONObject().put("data_object", new org.json.JSONObject());
   if (t.equals("heartbeat")) tdcp.put("cmd", new org.json.JSONObject().put("heartbeat", new org.json.JSONObject().put("reason", reason)));
   r.put("tdcp", tdcp);} catch (Exception e) {} } }

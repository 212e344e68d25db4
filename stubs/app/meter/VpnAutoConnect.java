package app.meter;
public class VpnAutoConnect { public void enableAutoConnect(android.content.Context c){} }

package app.meter;
public class VpnController { public void updateAuditState(Object o, boolean b){}
 public static class VpnStatus { public boolean isUserActionNeeded(){return false;} public boolean isRestartRequired(){return false;} public String getVpnStatus(){return "";} }
}

package app.battery;
public abstract class PeriodicScheduler {
  protected android.content.Context mContext; protected boolean started;
  protected void setup(String t, android.content.Context c, String k){}
  protected void setPeriod(long p){} protected long getPeriod(){return 0;} protected void setDelay(long d){}
  protected abstract boolean configHasChanged(); protected abstract void onPeriodic();
  public void onStart(){} public void stop(){} public void restartIfConfigChanged(){} public void recordOperation(){} public long resetAndGetLast(){return 0;}
}

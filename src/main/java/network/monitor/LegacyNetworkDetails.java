/*
 * Wraps a NetworkInfo and forwards every NetworkDetails getter straight to it, overriding the
 * fixed defaults of the base class with the platform's reported values.
 */
package network.monitor;

import android.net.NetworkInfo;

/**
 * Legacy Network
 *
 * @see android.net.NetworkInfo
 */

public class LegacyNetworkDetails extends NetworkDetails {
  /**
   * Must be non-null; the constructor does not check it, so a null here surfaces as
   * NullPointerException on the first getter call.
   */
  private final NetworkInfo info;

  public LegacyNetworkDetails(NetworkInfo info) {
    this.info = info;
  }

  /**
   * Unlike the base class, which always answers true, this reflects the real connection state of
   * the wrapped NetworkInfo.
   */
  public boolean isConnected() {
    return info.isConnected();
  }

  public boolean isConnectedOrConnecting() {
    return info.isConnectedOrConnecting();
  }

  public boolean isAvailable() {
    return info.isAvailable();
  }

  public NetworkInfo.State getState() {
    return info.getState();
  }

  public NetworkInfo.DetailedState getDetailedState() {
    return info.getDetailedState();
  }

  public String getReason() {
    return info.getReason();
  }

  public String getExtraInfo() {
    return info.getExtraInfo();
  }

  public int getType() {
    return info.getType();
  }

  public int getSubtype() {
    return info.getSubtype();
  }

  public String getTypeName() {
    return info.getTypeName();
  }

  public String getSubtypeName() {
    return info.getSubtypeName();
  }

  public boolean isFailover() {
    return info.isFailover();
  }
}

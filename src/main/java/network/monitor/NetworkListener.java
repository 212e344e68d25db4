/*
 * Callback interface receiving a new address, NetworkState changes and updates, error text and a
 * close notice.
 */
package network.monitor;

import java.net.InetAddress;

public interface NetworkListener {
  void onAddress(InetAddress addr);

  void onStateChanged(NetworkState state);

  void onStateUpdated(NetworkState state);

  void onError(String error);

  void onClosed();
}

/*
 * Factory with one create method that takes an interface name, a context, routes, a host and a
 * port.
 */
package vpn.service;

import android.content.Context;

import org.json.JSONArray;

public class SessionFactory {
    public ConfigParser create(String vpnInterfaceName, Context context, JSONArray routes, String host, String port) {
        return null;
    }
}

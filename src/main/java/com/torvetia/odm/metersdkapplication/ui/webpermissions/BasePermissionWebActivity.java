package com.torvetia.odm.metersdkapplication.ui.webpermissions;

import com.torvetia.odm.metersdkapplication.FullWebViewActivity;
import com.torvetia.odm.reactjs.WebViewClientVisitor;

import gate.PermissionGate;

public abstract class BasePermissionWebActivity extends FullWebViewActivity {
    /** Singleton head of the location permission → location services → Bluetooth gate chain. */
    private static PermissionGate chain;

    /**
     * Built on the first call and reused afterwards. The setNext links fix the order in which
     * getRequiredActivity checks the gates.
     */
    public static PermissionGate getGateChain() {
        if (chain == null) {
                PermissionGate locationPerms = new LocationPermissionWebActivity.LocationPermissionGate();
            BluetoothPermissionWebActivity.BluetoothPermissionGate bluetoothPerms = new BluetoothPermissionWebActivity.BluetoothPermissionGate();
            PermissionGate locationSvcs = new LocationServicesWebActivity.LocationServicesGate();
            locationSvcs.setNext(bluetoothPerms);
            locationPerms.setNext(locationSvcs);
            chain = locationPerms;
        }
        return chain;
    }

    public BasePermissionWebActivity(String pageUrl, WebViewClientVisitor visitor) {
        super(pageUrl, visitor);
    }

    /**
     * Asks {@link #getGateChain()} for the screen that is still needed. If none
     * is needed, or another screen than this one is needed, this one closes.
     */
    protected void redirectToRequiredScreen() {
        // Null means every gate is satisfied.
        Class<? extends android.app.Activity> nextActivityClass = getGateChain().getRequiredActivity(this);
        if (nextActivityClass == null)
        {
            this.finish();
        }
        else if (!nextActivityClass.getName().equals(this.getClass().getName()))
        {
            this.finish();
        }
    }

}

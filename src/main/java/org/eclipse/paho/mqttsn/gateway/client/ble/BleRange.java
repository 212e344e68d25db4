/*
 * Turns RSSI readings into coarse proximity steps of 0, 25, 50, 75 or 100 percent, using only scan
 * results that the callback accepts as the target node or iBeacon. Readings are taken three at a
 * time. Each full batch is reduced to its strongest value, reported, and then cleared.
 */
package org.eclipse.paho.mqttsn.gateway.client.ble;

import android.util.Log;

import java.util.Collections;
import java.util.Vector;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

public class BleRange {
    private BleMovementCallback mCallback = null;

    private int currentMaximum;
    private Vector<Integer> mRssiVector;
    private static int sampleSize = 3;

    public BleRange(BleMovementCallback callback ) {
        mCallback = callback;
        mRssiVector = new Vector<>();
    }

    private void reportProgress(int percentage) {
        if (null != mCallback)
            mCallback.onMovementDetected(percentage);
    }

    /**
     * Example: the samples -80, -70 and -90 have a maximum of -70, which meets the -71 threshold
     * and reports 75. A maximum below -95 reports 0.
     */
    public void calculateProgressUpdate () {
        if( mRssiVector.size() >= sampleSize ) {
            currentMaximum = Collections.max(mRssiVector);
            GatewayLogger.log(GatewayLogger.fromPriority(Log.VERBOSE),"BM RSSI: " + currentMaximum + " " + mRssiVector.toString());
            if( currentMaximum >= -52) {
                reportProgress(100);
            }
            else if( currentMaximum >= -71 ) {
                reportProgress(75);
            } else if( currentMaximum >= -85  ) {
                reportProgress(50);
            } else if( currentMaximum >= -95  ) {
                reportProgress(25);
            } else {
                reportProgress(0);
            }
            mRssiVector.clear();
        }
    }

    /**
     * Results that match neither check are dropped without touching the buffer. The size guard
     * keeps at most three samples.
     */
    public void onScanResult(final ScanResult result ) {
        if (mCallback.matchFinderNodeId(result ) )
        {
            GatewayLogger.log(GatewayLogger.fromPriority(Log.VERBOSE),"BM node id detected" );
        }
        else if (mCallback.matchFinderIBeacon(result))
        {
            GatewayLogger.log(GatewayLogger.fromPriority(Log.VERBOSE),"BM iBeacon detected" );
        }
        else {
            return;
        }

        if (mRssiVector.size() < sampleSize)
            mRssiVector.addElement(result.getRssi());

        calculateProgressUpdate();
    }

    /**
     * Drops a partial batch, so the next report uses only fresh samples.
     */
    public void reset() {
        mRssiVector.clear();
    }
}

package no.nordicsemi.android.meshprovisioner;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the mesh library's beacon (the library is not served): the raw beacon bytes.
 */
public class MeshBeacon implements Parcelable {

    private final byte[] beaconData;

    public MeshBeacon(byte[] beaconData) {
        this.beaconData = beaconData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(beaconData);
    }

    public static final Creator<MeshBeacon> CREATOR = new Creator<MeshBeacon>() {
        @Override
        public MeshBeacon createFromParcel(Parcel in) {
            return new MeshBeacon(in.createByteArray());
        }

        @Override
        public MeshBeacon[] newArray(int size) {
            return new MeshBeacon[size];
        }
    };
}

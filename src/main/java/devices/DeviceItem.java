package devices;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One device of the panelist as the sign-in reply lists it. It travels in bundles and intents to
 * the device list screen.
 */
public class DeviceItem implements Parcelable {
    public String name;
    public String mobileId;
    public String deviceLink;
    public boolean metered;

    public DeviceItem() {
    }

    protected DeviceItem(Parcel in) {
        name = in.readString();
        mobileId = in.readString();
        deviceLink = in.readString();
        metered = in.readInt() != 0;
    }

    public static final Creator<DeviceItem> CREATOR = new Creator<DeviceItem>() {
        @Override
        public DeviceItem createFromParcel(Parcel in) {
            return new DeviceItem(in);
        }

        @Override
        public DeviceItem[] newArray(int size) {
            return new DeviceItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(mobileId);
        dest.writeString(deviceLink);
        dest.writeInt(metered ? 1 : 0);
    }

    @Override
    public String toString() {
        return "name: " + name + " mobileid: " + mobileId + " devicelink: " + deviceLink + " metered: " + metered;
    }
}

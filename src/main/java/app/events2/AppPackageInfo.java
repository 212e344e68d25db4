/*
 * Holds one app's uid, display name and package name, each filled through a setter. The uid has no
 * getter, so it is read back only in the text that toString builds from all three fields.
 */
package app.events2;

public class AppPackageInfo {

    private int uid;
    private String appName;
    private String packageName;

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        return "CustomPackageInfo{" +
                "uid=" + uid +
                ", appName=\'" + appName + '\'' +
                ", packageName=\'" + packageName + '\'' +
                '}';
    }
}

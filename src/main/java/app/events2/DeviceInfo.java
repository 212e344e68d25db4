/*
 * Plain holder for device and build properties, installation identifiers and a rooted flag. It is
 * filled field by field through setters and read back through getters, and no value is checked or
 * derived. toDebugString renders a fixed subset of the fields for logging. getBuildDisplay and
 * getBuildTime read android.os.Build directly rather than stored fields.
 */
package app.events2;

import android.os.Build;

import java.util.Arrays;

/**
 * Used to store device related query information
 */

public class DeviceInfo {

    /**
     * Prefix written first by toDebugString; its opening brace is closed by the last append there.
     */
    private final String tag = "NMS:DeviceInfo{";
    private String androidId;
    private String hardwareId;
    private String apiLevel;
    private String osName;
    private String brandName;
    private String model;
    private String osVersion;
    private String manufacturer;
    private String deviceName;
    private String subscriberId;
    private String board;
    private String timezone;
    private String radioVersion;
    private String country;
    private String serialNumber;
    private String simSerial;
    private String product;
    private String buildId;
    private String bootloader;
    private String fingerprint;
    private String kernel;
    /**
     * Stores the array reference given to setSupportedAbis and hands the same reference out from
     * getSupportedAbis, so later changes to that array by any holder show up here.
     */
    private String[] supportedAbis;
    private String msid;
    private String meterVersion;
    private String panelistId;
    private String mobileId;
    private String webId;
    /**
     * Stays 0 until setSimSupportedCount is called.
     */
    private int simSupportedCount;
    /**
     * Stays false until setRooted is called.
     */
    private boolean rooted;

    public void setPanelistId(String panelistId) {
        this.panelistId = panelistId;
    }

    public String getPanelistId() {
        return panelistId;
    }

    public void setMobileId(String mobileId) {
        this.mobileId = mobileId;
    }

    public String getMobileId() {
        return mobileId;
    }

    public void setWebId(String webId) {
        this.webId = webId;
    }

    public String getWebId() {
        return webId;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public String getTimezone() {
        return this.timezone;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setApiLevel(String apiLevel) {
        this.apiLevel = apiLevel;
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    public void setRooted(boolean rooted) {
        this.rooted = rooted;
    }

    public void setSimSerial(String simSerial) {
        this.simSerial = simSerial;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public void setBootloader(String bootloader) {
        this.bootloader = bootloader;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setMeterVersion(String meterVersion) {
        this.meterVersion = meterVersion;
    }

    public void setRadioVersion(String radioVersion) {
        this.radioVersion = radioVersion;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setBoard(String board) {
        this.board = board;
    }

    public void setSimSupportedCount(int simSupportedCount) {
        this.simSupportedCount = simSupportedCount;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setBuildId(String buildId) {
        this.buildId = buildId;
    }

    public void setMsid(String msid) {
        this.msid = msid;
    }

    public void setSupportedAbis(String[] supportedAbis) {
        this.supportedAbis = supportedAbis;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setKernel(String kernel) {
        this.kernel = kernel;
    }

    public String getKernel() {
        return this.kernel;
    }

    public String getApiLevel() {
        return apiLevel;
    }

    /**
     * Appends to the caller's builder and returns the builder's whole content, so text already in
     * it is returned too, and reusing one builder across calls accumulates output. Each entry is
     * name=value followed by a comma. Most values are also followed by an apostrophe, but
     * sim_supported_count, msid and is_rooted are not. Null fields print as null. subscriberId,
     * simSerial, serialNumber, board, radioVersion, buildId, bootloader, fingerprint, kernel and
     * the panelist, mobile and web ids are not written.
     */
    public String toDebugString(StringBuilder stringBuilder) {
        stringBuilder.append(tag);
        stringBuilder.append("api_level");
        stringBuilder.append('=');
        stringBuilder.append(apiLevel);
        stringBuilder.append('\'');
        stringBuilder.append(',');
        stringBuilder.append("os_name");
        stringBuilder.append('=');
        stringBuilder.append(osName);
        stringBuilder.append('\'');
        stringBuilder.append(',');
        stringBuilder.append("brand_name");
        stringBuilder.append('=');
        stringBuilder.append(brandName);
        stringBuilder.append('\'');
        stringBuilder.append(',');
        stringBuilder.append("model");
        stringBuilder.append('=');
        stringBuilder.append(model);
        stringBuilder.append('\'');
        stringBuilder.append(',');
        stringBuilder.append("os_version");
        stringBuilder.append('=');
        stringBuilder.append(osVersion);
        stringBuilder.append('\'');
        stringBuilder.append(',');
        stringBuilder.append("manufacturer");
        stringBuilder.append('=');
        stringBuilder.append(manufacturer);
        stringBuilder.append('\'');
        stringBuilder.append(',');
        stringBuilder.append("device_name");
        stringBuilder.append('=');
        stringBuilder.append(deviceName);
        stringBuilder.append('\'');
        stringBuilder.append(',');
        stringBuilder.append("timezone");
        stringBuilder.append('=');
        stringBuilder.append(timezone);
        stringBuilder.append('\'');
        stringBuilder.append(',');
        stringBuilder.append("country");
        stringBuilder.append('=');
        stringBuilder.append(country);
        stringBuilder.append('\'');
        stringBuilder.append(',');
        stringBuilder.append("sim_supported_count");
        stringBuilder.append('=');
        stringBuilder.append(simSupportedCount);
        stringBuilder.append(',');
        stringBuilder.append("android_id");
        stringBuilder.append('=');
        stringBuilder.append(androidId);
        stringBuilder.append('\'');
        stringBuilder.append(',');
        stringBuilder.append("meter_version");
        stringBuilder.append('=');
        stringBuilder.append(meterVersion);
        stringBuilder.append('\'');
        stringBuilder.append(',');
        stringBuilder.append("product");
        stringBuilder.append('=');
        stringBuilder.append(product);
        stringBuilder.append('\'');
        stringBuilder.append(',');
        stringBuilder.append("supportedAbis");
        stringBuilder.append('=');
        // Arrays.toString prints a list such as [arm64-v8a, armeabi-v7a], or null for a null
        // array, without throwing.
        stringBuilder.append(Arrays.toString(supportedAbis));
        stringBuilder.append('\'');
        stringBuilder.append(',');
        stringBuilder.append("hardware_id");
        stringBuilder.append('=');
        stringBuilder.append(hardwareId);
        stringBuilder.append('\'');
        stringBuilder.append(',');
        stringBuilder.append("msid");
        stringBuilder.append('=');
        stringBuilder.append(msid);
        stringBuilder.append(',');
        stringBuilder.append("is_rooted");
        stringBuilder.append('=');
        stringBuilder.append(rooted);
        stringBuilder.append('}');
        return stringBuilder.toString();
    }

    public String getBrandName() {
        return brandName;
    }

    public String getBuildDisplay() {
        // Read from the running build each time, so no setter affects it.
        return android.os.Build.DISPLAY;
    }

    public String getBuildTime() {
        // Build.TIME is milliseconds since the epoch, returned as a decimal string.
        return String.valueOf(Build.TIME);
    }

    public String getCountry() {
        return country;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public boolean isRooted() {
        return rooted;
    }

    public String getSimSerial() {
        return simSerial;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public String getBootloader() {
        return bootloader;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getMeterVersion() {
        return meterVersion;
    }

    public String getRadioVersion() {
        return radioVersion;
    }

    public String getModel() {
        return model;
    }

    public String getBoard() {
        return board;
    }

    public int getSimSupportedCount() {
        return simSupportedCount;
    }

    public String getOsName() {
        return osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getProduct() {
        return product;
    }

    public String getBuildId() {
        return buildId;
    }

    public String getMsid() {
        return msid;
    }

    public String[] getSupportedAbis() {
        return supportedAbis;
    }
}

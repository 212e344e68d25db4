/*
 * Holds fixed code strings as fields of one eagerly built shared instance. Both base codes copy
 * DeviceInfoDb's code when this class initializes, so later changes to that code do not reach
 * them.
 */
package com.torvetia.odm.utilities;

public class CodeConstants {

    private static final CodeConstants instance = new CodeConstants();

    public final String zeroCode = "000";
    public final String baseCode = DeviceInfoDb.getInstance().code;
    public final String secondaryBaseCode = DeviceInfoDb.getInstance().code;
    public final String codeSuffix1 = " 00001";
    public final String codeSuffix2 = " 01000";
    public final String codeSuffix3 = " 02";
    public final String codeSuffix4 = " 03000";

    public static CodeConstants getInstance() {
        return instance;
    }

    public CodeConstants() {

    }
}

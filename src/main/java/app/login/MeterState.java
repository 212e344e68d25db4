/*
 * Lists the meter states, each pairing an int code with the label that toString returns and that
 * is broadcast as the output state. Codes run consecutively from 0x4000 in declaration order,
 * which fromCode relies on.
 */
package app.login;

/**
 * ODM meter states.
 */
public enum MeterState {
	ODM_METER_STATE_UNREGISTER(0x4000,			"unregistered"),
	ODM_METER_STATE_FULLY_FUNCTIONAL(0x4001, 	"fullyFunctional"),
	ODM_METER_STATE_ROAMING(0x4002, 			"roaming"),
	/**
	 * UNUSED and UNKNOWN share the label "unknown", so the stored output string cannot tell them
	 * apart.
	 */
	ODM_METER_STATE_UNUSED(0x4003, 				"unknown"),
	ODM_METER_STATE_SILENT(0x4004, 				"silent"),
	ODM_METER_STATE_METER_OFF(0x4005, 			"meterOff"),
	ODM_METER_STATE_UNKNOWN(0x4006,				"unknown"),
	ODM_METER_STATE_EULA(0x4007,				"eula");
	private static final MeterState[] VALUES = MeterState.values();
	
	private final int mCode;
	private final String mLabel;
	
	private MeterState(int aState, String aLabel) {
		mCode = aState;
		mLabel = aLabel;
	}
	public static MeterState fromCode(int c) {
        try {
        	// Subtracting the first code gives the index, so 0x4005 yields 5, METER_OFF. A code
        	// outside 0x4000 to 0x4007 throws and is caught, giving UNKNOWN.
        	return VALUES[c - ODM_METER_STATE_UNREGISTER.getCode()];
        }
        catch (Exception e) {
        	return ODM_METER_STATE_UNKNOWN;
        }
    }
	
	public int getCode() { return mCode; }
	public String toString() { return mLabel; }
}

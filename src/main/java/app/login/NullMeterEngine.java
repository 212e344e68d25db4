/*
 * Supplies meter-engine methods that only log a warning and return fixed results: UNKNOWN for
 * states, -1 for the heartbeat time, and false for every other boolean except the two command
 * checks. The two command checks log only when they reject. MeterEngineStateMachine extends this
 * class and overrides each of its public methods, so these bodies run only for an instance of this
 * class itself.
 */
package app.login;

import android.content.Context;

import app.diagnostics.FieldDiagnosticLog;

import app.tellebex.CommandType;

/**
 * Meter engine whose methods do nothing except log a warning.
 */
public class NullMeterEngine {
	private final String tag = "NMS:NullMeterEngineStateMachineInterface";
	private final String nullLabel = "NULL";

	public void onConfigChanged() {
		FieldDiagnosticLog.warn(tag, nullLabel);
	}

	public MeterState loadMeterState(Context aContext) {
		FieldDiagnosticLog.warn(tag, nullLabel);
		return MeterState.ODM_METER_STATE_UNKNOWN;
	}

	public MeterState getOutputState() {
		FieldDiagnosticLog.warn(tag, nullLabel);
		return MeterState.ODM_METER_STATE_UNKNOWN;
	}

	public void start() {
		FieldDiagnosticLog.warn(tag, nullLabel);
	}

	public boolean acceptsCommand(CommandType aCmd) {
		// Only the register command passes; any other command is logged and rejected.
		boolean bRes = true;
		if (aCmd != CommandType.TDCP_CMD_REG)
		{
			FieldDiagnosticLog.warn(tag, nullLabel);
			bRes = false;
		}
		return bRes;
	}

	/**
	 * Uses the same rule as acceptsCommand, whereas the subclass decides from its output state and
	 * ignores the command.
	 */
	public boolean allowsEulaCommand(CommandType aCmd) {
		boolean bRes = true;
		if (aCmd != CommandType.TDCP_CMD_REG)
		{
			FieldDiagnosticLog.warn(tag, nullLabel);
			bRes = false;
		}
		return bRes;
	}

	public boolean isMeterOn() {
		FieldDiagnosticLog.warn(tag, nullLabel);
		return false;
	}

	public boolean isRunning() {
		FieldDiagnosticLog.warn(tag, nullLabel);
		return false;
	}

	public boolean setSilent(boolean aSilent) {
		FieldDiagnosticLog.warn(tag, nullLabel);
		return false;
	}

	public boolean setMeterOn(boolean aOn) {
		FieldDiagnosticLog.warn(tag, nullLabel);
		return false;
	}

	public void onReceivedReg() {
		FieldDiagnosticLog.warn(tag, nullLabel);
	}

	public boolean onReceivedReset() {
		FieldDiagnosticLog.warn(tag, nullLabel);
		return false;
	}

	public void onMeterEvent(MeterEngineStateMachine.MeterEvent ev) {
		FieldDiagnosticLog.warn(tag, nullLabel);
	}

	public boolean onReceivedUnreg() {
		FieldDiagnosticLog.warn(tag, nullLabel);
		return false;
	}

	public void pauseHeartbeat() {
		FieldDiagnosticLog.warn(tag, nullLabel);
	}

	public long getNextHeartbeatTime() {
		FieldDiagnosticLog.warn(tag, nullLabel);
		// Matches the -1 the subclass returns when it has no heartbeat timer.
		return -1;
	}

	public void onParamChanged(String aKey) {
		FieldDiagnosticLog.warn(tag, nullLabel);
	}

	public void reset() {
		FieldDiagnosticLog.warn(tag, nullLabel);
	}

	public boolean startStateMachine() {
		FieldDiagnosticLog.warn(tag, nullLabel);
		// Reports false, whereas the subclass's version returns true.
		return false;
	}

	public void stopStateMachine() {
		FieldDiagnosticLog.warn(tag, nullLabel);
	}

}

package app.tellebex;

import android.content.Context;
import android.os.Message;

import app.diagnostics.FieldDiagnosticLog;
import app.links.LinkUtils;
import app.login.NullMeterEngine;
import app.util2.ParamStore;
import eula.EulaUtil;

/**
 * Applies the data of a setParam command: values go to the params, link lists to the link store,
 * EULA links to the EULA store, and the state machine hears of each.
 */
public class CommandDataProcessor {
    private static final CommandDataProcessor INSTANCE = new CommandDataProcessor();
    private final String TAG = "NMS:CommandDataProcessor";
    private final ParamStore preferences = ParamStore.getInstance();

    public static CommandDataProcessor getInstance() {
        return INSTANCE;
    }

    /**
     * msg.obj is the setParam TdcsCommand. True when it carried data and every value was taken;
     * the command's own "id" is no param.
     */
    public boolean processSetParams(Context context, String key, NullMeterEngine stateMachine, Message msg) {
        TdcsCommand command = (TdcsCommand) msg.obj;
        boolean applied = !command.getData().isEmpty();
        for (TdcsCommand.Data slot : command.getData()) {
            FieldDiagnosticLog.debug(TAG, "processSetParams: " + slot);
            if (slot.list == null) {
                if (slot.key.equals("id")) {
                    continue;
                }
                // The setters give false once the value is stored.
                applied &= !preferences.verifyTagValue(context, slot.key, slot.value);
            } else if (slot.key.equals("eula_links")) {
                EulaUtil.getInstance().saveEulaLinks(context, slot.list);
            } else if (slot.list.isEmpty() || slot.list.get(0) instanceof String) {
                preferences.setStringList(context, slot.key, slot.list);
            } else {
                LinkUtils.getInstance().storeLinks(context, slot.key, slot.list);
            }
            stateMachine.onParamChanged(slot.key);
        }
        return applied;
    }

    /**
     * A setParam that was not applied in full may have stored part of its values: the state
     * machine takes the config as it now stands.
     */
    public void handleReset(NullMeterEngine stateMachine, Message msg) {
        FieldDiagnosticLog.warn(TAG, "handleReset: " + msg.obj);
        stateMachine.onConfigChanged();
    }
}

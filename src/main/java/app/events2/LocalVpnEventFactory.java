/*
 * Creates a LocalVpnEvent after recording the event text in the shared compliance singleton, plus
 * the unreg text when it is non-null, so the compliance fact the event later writes includes them.
 * The new event is handed to the singleton's state for processing before it is returned.
 */
package app.events2;

import android.content.Context;

import org.json.JSONArray;

import vpn.service.ConfigParser;
import vpn.service.SessionFactory;

public class LocalVpnEventFactory extends SessionFactory {

    private final VpnComplianceUtil logger = VpnComplianceUtil.getInstance();

    @Override
    public ConfigParser create(String tag, Context context, JSONArray externalArray, String event, String unreg) {
        this.logger.addEvent(event);
        if (unreg != null)
            this.logger.addEvent(unreg);

        LocalVpnEvent local = new LocalVpnEvent(externalArray);
        VpnComplianceUtil.getInstance().getState().processEvent(tag, context, local);
        return local;
    }
}

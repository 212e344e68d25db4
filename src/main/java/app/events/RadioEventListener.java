package app.events;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.diagnostics.FieldDiagnosticLog;
import app.events2.AppIdentityFactory;
import app.events2.EventRecord;
import app.foreground.MediaInfoProcessor;
import audio.focus.AudioFocusStrings;

/**
 * A media app that is removed can play no longer: the media play it has open ends with it, as when
 * its media session is destroyed.
 */
public class RadioEventListener {
    private static final RadioEventListener INSTANCE = new RadioEventListener();
    private final String TAG = "NMS:RadioEventListener";

    public static RadioEventListener getInstance() {
        return INSTANCE;
    }

    public void onRadioEvent(Context context, Intent intent) {
        Uri data = intent.getData();
        // A package being replaced stays installed.
        if (data == null || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            return;
        }
        String packageName = AppIdentityFactory.getInstance().internPackageName(data.getSchemeSpecificPart());
        FieldDiagnosticLog.debug(TAG, "onRadioEvent - removed: " + packageName);
        MediaInfoProcessor.getInstance().onEvent(context, packageName,
                new EventRecord(AudioFocusStrings.getInstance().processDestroy, null, null, System.currentTimeMillis()), true);
    }
}

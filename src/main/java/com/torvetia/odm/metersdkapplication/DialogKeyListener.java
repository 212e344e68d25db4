package com.torvetia.odm.metersdkapplication;

import android.content.DialogInterface;
import android.view.KeyEvent;

public class DialogKeyListener implements DialogInterface.OnKeyListener
{
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_MENU)
        {
            // Suppress only the first key down event.
            return event.getRepeatCount() == 0;
        }
        // Forward other events to the underlying dialog.
        return false;
    }
}

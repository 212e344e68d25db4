/*
 * An AutoCompleteTextView that offers its drop-down suggestions whatever the input length and
 * gives the drop-down a custom background. All four constructors call init, so the background is
 * set however the view is inflated or built.
 */
package com.torvetia.odm.metersdkapplication;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class AlwaysAutoCompleteTextView extends AutoCompleteTextView {

    public AlwaysAutoCompleteTextView(Context context) {
        super(context);
        init();
    }

    public AlwaysAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AlwaysAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public AlwaysAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle, int popupTheme) {
        super(context, attrs, defStyle, popupTheme);
        init();
    }

    /**
     * Returning true ignores the threshold length, so filtering and the drop-down can start even
     * with empty text.
     */
    @Override
    public boolean enoughToFilter() {
        return true;
    }

    public void init() {
        setDropDownBackgroundResource(R.drawable.auto_complete_text_view_drop_down_background);
    }

}

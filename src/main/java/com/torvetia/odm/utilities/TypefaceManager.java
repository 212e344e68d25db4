/*
 * Loads three font files from the app's assets once and applies them to TextViews by FontStyle.
 * getInstance builds the shared instance lazily on first use. Only the first Context passed is
 * used, and only to reach its assets. It is not kept, and later Contexts are ignored.
 */
package com.torvetia.odm.utilities;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/*
 * Singleton pattern based class to handle the Knockout & Open Sans Typeface.
  */
public class TypefaceManager {

    /*
     * Enum defined to apply typeface based on UI needs.
     */
    public enum FontStyle {PRIMARY, SECONDARY, PRIMARY_SEMI_BOLD}

    private static TypefaceManager instance;
    private Typeface primaryTypeface;
    private Typeface secondaryTypeface;
    private Typeface semiBoldTypeface;
    private final String primaryFileName = "knockout_28.otf";
    private final String semiBoldFileName = "knockout_48.otf";
    private final String secondaryFileName = "open_sans_regular.ttf";


    private TypefaceManager(Context context) {
        // All three typefaces load eagerly in the constructor, so a missing asset file fails the
        // first getInstance call rather than a later applyFont.
        primaryTypeface = Typeface.createFromAsset(context.getAssets(), primaryFileName);
        secondaryTypeface = Typeface.createFromAsset(context.getAssets(), secondaryFileName);
        semiBoldTypeface = Typeface.createFromAsset(context.getAssets(), semiBoldFileName);
    }

    public static TypefaceManager getInstance(Context context) {
        if (instance == null) {
            instance = new TypefaceManager(context);
        }
        return instance;
    }

    /**
     * Each style maps to one preloaded typeface. A null fontStyle matches no branch and leaves the
     * TextView's current typeface unchanged.
     */
    public void applyFont(TextView textView, FontStyle fontStyle) {
        if (fontStyle == FontStyle.PRIMARY) {
            textView.setTypeface(primaryTypeface);
        } else if (fontStyle == FontStyle.PRIMARY_SEMI_BOLD) {
            textView.setTypeface(semiBoldTypeface);
        } else if (fontStyle == FontStyle.SECONDARY) {
            textView.setTypeface(secondaryTypeface);
        }
    }
}

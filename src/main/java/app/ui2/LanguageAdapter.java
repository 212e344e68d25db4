/*
 * Lists EULA languages, labelling each row with the language name written in that language,
 * followed by its code in capitals.
 */
package app.ui2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torvetia.odm.utilities.DeviceInfoDb;
import eula.Eula;

import java.util.List;
import java.util.Locale;

public class LanguageAdapter extends ArrayAdapter {

    private final String jpCode = "jp";
    private final String openBracket = " (";
    private final String closeBracket = ")";
    private Activity activity;
    private List items;
    private int layoutResId;
    static class LanguageHolder {
        public TextView label;
    }

    public LanguageAdapter(Activity act, int resId, List objects) {
        super(act, resId, objects);
        activity = act;
        items = objects;
        layoutResId = resId;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        View v = view;
        LanguageHolder holder;
        // A new row is inflated once and its text1 view is kept in a holder tag; recycled rows
        // reuse it.
        if (v == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            v = inflater.inflate(layoutResId, null);
            holder = new LanguageHolder();
            holder.label = (TextView) v.findViewById(android.R.id.text1);
            v.setTag(holder);
        } else {
            holder = (LanguageHolder) v.getTag();
        }
        Eula eula = (Eula) getItem(position);
        // The locale is built from the EULA's language code, so getDisplayLanguage(locale) names
        // the language in itself; for example, code fr gives français, and the label ends in (FR).
        Locale locale = new Locale(eula.getLanguage());
        String name = locale.getDisplayLanguage(locale);
        // Codes equal to jp, ignoring case, keep the display name unformatted; every other name
        // goes through DeviceInfoDb's format.
        if (!eula.getLanguage().equalsIgnoreCase(jpCode)) {
            name = DeviceInfoDb.getInstance().format(name);
        }
        String code = eula.getLanguage().toUpperCase(locale);

        holder.label.setText(name + openBracket + code + closeBracket);
        return v;
    }
}

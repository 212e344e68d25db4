/*
 * Dumps the "params" shared preferences into a "SharedPrefs.xml" zip entry as an indented XML
 * document of the form tdcp/cmd/setParam with one param element per entry. Each key and value is
 * passed through EncryptUtils.decrypt and replaced only when that returns non-null, so entries
 * that decrypt to null are written as stored. Non-empty sets are flattened into one text value by
 * TextFormatter. Only IOException is caught and logged; the caller keeps ownership of the zip
 * stream.
 */
package app.diagnostics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import app.util2.AppConfig;
import app.util2.AppConfig2;
import app.util2.CrashlyticsUtil;
import app.util2.EncryptUtils;
import app.util2.ParamStore;
import app.util2.TextFormatter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlSerializer;

public class SharedPrefsWriter {
    private static final SharedPrefsWriter INSTANCE = new SharedPrefsWriter();

    private final  AppConfig2 xmlHelper = AppConfig2.getInstance();
    private final String fileName = "SharedPrefs.xml";
    private final String indentFeature = "http://xmlpull.org/v1/doc/features.html#indent-output";
    /**
     * Written as the element text when a preference value is null.
     */
    private final String nullValuePlaceholder = "!null value!";
    private final String errorMessage = "Error while writing shared prefs to FDL";

    public static SharedPrefsWriter getInstance() {
        return INSTANCE;
    }

    public void writeSharedPrefs(Context context, ZipOutputStream zos) {
        AppConfig appConfig = AppConfig.getInstance();
        ParamStore.getInstance();
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences("params", 0);
        try {
            zos.putNextEntry(new ZipEntry(fileName));
            XmlSerializer xml = Xml.newSerializer();
            xml.setFeature(indentFeature, true);
            // The writer is deliberately never closed, because closing it would also close the
            // caller's zip stream.
            xml.setOutput(new OutputStreamWriter(zos, "UTF-8"));
            xml.startDocument("UTF-8", null);
            xml.startTag("", "tdcp");
            xml.startTag("", "cmd");
            xml.startTag("", "setParam");

            if (prefs != null) {
                // One builder is handed to every joinWithCommas call in this loop.
                StringBuilder tempBuilder = new StringBuilder();
                for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {

                    String key = entry.getKey();
                    if (key == null)
                        continue;

                    // The true flag marks this as a key; values below pass false.
                    String decryptedKey  = EncryptUtils.decrypt(context, key, true);
                    if(decryptedKey != null)
                        key = decryptedKey;

                    Object value = entry.getValue();
                    // A null value skips all conversion and later gets the placeholder text.
                    if (value != null){
                        if(String.class.isInstance(value)){
                            // Decrypt all value strings
                            decryptedKey = EncryptUtils.decrypt(context, value.toString(), false);
                            if(decryptedKey != null){
                                value = decryptedKey;
                            }
                        }
                        else if(Set.class.isInstance(value)){
                            Set v = (Set)value;
                            // An empty set is left as the Set object itself, so its toString()
                            // becomes the element text.
                            if(!v.isEmpty()){
                                Object[] valueArray = v.toArray();                           
                                value = TextFormatter.getInstance().joinWithCommas(valueArray, tempBuilder);
                            }
                        }
                        else{
                            decryptedKey = EncryptUtils.decrypt(context, value.toString(), false);
                            if(decryptedKey != null){
                                value = decryptedKey;
                            }                        
                        }
                    }
                    xml.startTag("", "param");
                    xml.attribute("", "name", key);
                    xml.text(value != null ? value.toString() : nullValuePlaceholder);
                    xml.endTag("", "param");                    
                }
                xml.endTag("", "setParam");
                xml.endTag("", "cmd");
                xml.endTag("", "tdcp");
                // endDocument flushes the serializer, so the text reaches the zip stream before
                // the entry is closed below.
                xml.endDocument();
            }
            zos.closeEntry();
        } catch (IOException ex) {
            CrashlyticsUtil.getInstance().logError("NMS:SharedPrefsWriter", errorMessage, ex);
        }

    }
}

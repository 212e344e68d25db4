/*
 * Moshi adapter that reads and writes Date values as JSON strings and leaves the text conversion
 * to DateFormats. A JSON null maps to a null Date in both directions.
 */
package app.json.date;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;
import java.util.Date;

public final class DateJsonAdapter extends JsonAdapter {

    /**
     * Reading and writing both lock the adapter instance, so concurrent calls through one adapter
     * run one at a time.
     */
    @Override
    public synchronized Date fromJson(JsonReader reader) throws IOException {
        
            // A null token has to be consumed with nextNull before returning, so the reader moves
            // past it.
            if (reader.peek() == JsonReader.Token.NULL) {
                 
                return (Date) reader.nextNull();
            }
            return DateFormats.parse(reader.nextString());
       
    }

    public final synchronized void writeDate(JsonWriter writer, Date date) throws IOException {
        
            if (date == null) {
                 
                writer.nullValue();
            } else {
                writer.value(DateFormats.format(date));
            }
           
    }

    @Override
    public void toJson(JsonWriter writer, Object value) throws IOException {
        // The value must be a Date or null; any other type fails the cast.
        writeDate(writer, (Date) value);
    }
}

/*
 * Converts JSON arrays to and from Java arrays of any component type, including primitive ones,
 * using the adapter Moshi resolves for the component type for each element. The factory c answers
 * only for array types with no qualifier annotations and returns null otherwise, so other
 * factories get the type. Its result is wrapped with nullSafe, so a JSON null reads and writes as
 * a null array. Reading collects elements into a list first, because the array length is known
 * only after endArray.
 */
package com.squareup.moshi;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class a_2 extends JsonAdapter<Object> {
    public static final JsonAdapter.Factory c = new JsonAdapter.Factory() {
        @Override
        public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
            Type elementType = Types.arrayComponentType(type);
            if (elementType == null) return null;
            if (!annotations.isEmpty()) return null;
            Class<?> elementClass = Types.getRawType(elementType);
            JsonAdapter<Object> elementAdapter = moshi.adapter(elementType);
            return new a_2(elementClass, elementAdapter).nullSafe();
        }
    };

    private final Class<?> a;
    private final JsonAdapter<Object> b;

    a_2(Class<?> componentClass, JsonAdapter<Object> elementAdapter) {
        this.a = componentClass;
        this.b = elementAdapter;
    }

    @Override
    public Object fromJson(JsonReader reader) throws IOException {
        List<Object> list = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            list.add(b.fromJson(reader));
        }
        reader.endArray();

        // Array.newInstance and Array.set also work for primitive components: for int.class this
        // builds an int[] and unboxes each Integer, so a null element there makes Array.set throw
        // IllegalArgumentException.
        Object array = Array.newInstance(a, list.size());
        for (int i = 0; i < list.size(); i++) {
            Array.set(array, i, list.get(i));
        }
        return array;
    }

    @Override
    public void toJson(JsonWriter writer, Object value) throws IOException {
        writer.beginArray();
        // Array.getLength and Array.get let one loop cover both object and primitive arrays,
        // boxing primitive elements before they reach the element adapter.
        for (int i = 0, size = Array.getLength(value); i < size; i++) {
            b.toJson(writer, Array.get(value, i));
        }
        writer.endArray();
    }

    @Override
    public String toString() {
        return b + ".array()";
    }
}

/*
 * Converts JSON arrays to and from Java List, Collection and Set values, using the adapter Moshi
 * gives for the element type for each element. The factory b chooses by raw type: List and
 * Collection get the ArrayList-backed adapter from b(Type, Moshi), and Set gets the
 * LinkedHashSet-backed one from d(Type, Moshi). Any other raw type, or any qualifier annotation,
 * yields null. Each anonymous subclass supplies only c(), the empty collection to fill, and sends
 * fromJson and toJson to the shared a_6 and e.
 */
package com.squareup.moshi;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

abstract class d_2 extends JsonAdapter<Object> {
    public static final JsonAdapter.Factory b = new JsonAdapter.Factory() {
        @Override
        public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
            Class<?> rawType = Types.getRawType(type);
            if (!annotations.isEmpty()) return null;

            // The comparison is by exact class, so subtypes such as ArrayList or HashSet match
            // neither branch and fall through to null.
            if (rawType == List.class || rawType == Collection.class) {
                return d_2.b(type, moshi).nullSafe();
            } else if (rawType == Set.class) {
                return d_2.d(type, moshi).nullSafe();
            }
            return null;
        }
    };

    static JsonAdapter<Object> b(Type type, Moshi moshi) {
        // collectionElementType resolves the element type through Collection, so a List<String>
        // gets a String adapter.
        JsonAdapter<Object> elementAdapter = moshi.adapter(Types.collectionElementType(type, Collection.class));
        return new d_2(elementAdapter) {
            @Override
            Collection<Object> c() {
                return new ArrayList<>();
            }

            @Override
            public Object fromJson(JsonReader reader) throws IOException {
                return super.a_6(reader);
            }

            @Override
            @SuppressWarnings("unchecked")
            public void toJson(JsonWriter writer, Object value) throws IOException {
                super.e(writer, (Collection<Object>) value);
            }
        };
    }

    static JsonAdapter<Object> d(Type type, Moshi moshi) {
        JsonAdapter<Object> elementAdapter = moshi.adapter(Types.collectionElementType(type, Collection.class));
        return new d_2(elementAdapter) {
            @Override
            Set<Object> c() {
                // LinkedHashSet keeps first-seen order and drops duplicates, so reading [1,2,1]
                // with an Integer element adapter gives a set of 1 and 2, which writes back as
                // [1,2].
                return new LinkedHashSet<>();
            }

            @Override
            public Object fromJson(JsonReader reader) throws IOException {
                return super.a_6(reader);
            }

            @Override
            @SuppressWarnings("unchecked")
            public void toJson(JsonWriter writer, Object value) throws IOException {
                super.e(writer, (Collection<Object>) value);
            }
        };
    }

    private final JsonAdapter<Object> a;

    private d_2(JsonAdapter<Object> elementAdapter) {
        this.a = elementAdapter;
    }

    abstract Collection<Object> c();

    /**
     * c() is called once per read, so each call returns a new collection rather than reusing one.
     * Elements are added in JSON order, and the element adapter reads every value between
     * beginArray and endArray.
     */
    public Collection<Object> a_6(JsonReader reader) throws IOException {
        Collection<Object> result = c();
        reader.beginArray();
        while (reader.hasNext()) {
            result.add(a.fromJson(reader));
        }
        reader.endArray();
        return result;
    }

    /**
     * Elements are written in the collection's own iteration order: insertion order for the sets
     * that a_6 builds.
     */
    public void e(JsonWriter writer, Collection<Object> value) throws IOException {
        writer.beginArray();
        for (Object element : value) {
            a.toJson(writer, element);
        }
        writer.endArray();
    }

    @Override
    public String toString() {
        return a + ".collection()";
    }
}

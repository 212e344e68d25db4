/*
 * Holds a value that its Serializer generates on demand and writes it either as a native id or
 * reference or as serialized content through state.writer. writeTo marks the value as written, and
 * writeIfResolved then writes it again as a reference or as content, or writes it earlier when
 * state.force is set.
 */
package app.value;

import serializer.Serializer;
import app.version.TypeInfo;
import context.SerializerContext;

public final class LazyValue {

    public Object value;

    protected boolean resolved = false;

    public final Serializer serializer;

    public LazyValue( Serializer serializer ){
        this.serializer = serializer;
    }

    public Object resolve( Object handler ){
        if (value == null){
            // This runs only while value is null, so a null result from generate is generated
            // again on the next call.
            this.value = serializer.generate(handler);
        }

        return value;
    }

    public void writeTo(TypeInfo typeInfo, SerializerContext context, WriteState state){
        resolved = true;
        if ( typeInfo.supportsNativeIds() ) {
            typeInfo.writeNativeId(value == null ? null : String.valueOf(value));
        } else if (state.valueInfo != null) {
            typeInfo.writeFieldName(state.valueInfo);
            state.writer.serialize(value, typeInfo, context);
        }
    }

    public boolean writeIfResolved(TypeInfo typeInfo, SerializerContext context, WriteState state ){
        if( (value == null) || ( !resolved && !state.force )){
            return false;
        }

        if( typeInfo.supportsNativeIds() ) {
            typeInfo.writeNativeReference( String.valueOf(value) );
        } else{
            state.writer.serialize(value, typeInfo, context);
        }

        return true;
    }

}

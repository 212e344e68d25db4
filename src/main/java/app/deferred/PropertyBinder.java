/*
 * Holds an owner key and a lazily created list of Descriptor entries queued for later binding;
 * binding and value lookup are not supported at this level, and visiting does nothing.
 */
package app.deferred;

import props.ReferenceOwner;
import refs.OwnerKeys;
import refs.Visitor;
import types.TypeDescriptor;

import java.util.LinkedList;

public class PropertyBinder {

    protected final OwnerKeys.Key owner;
    protected LinkedList pending;

    public PropertyBinder(OwnerKeys.Key owner) {
        this.owner = owner;
    }

    /**
     * The list is created on the first add, so pending stays null until something is queued.
     */
    public void addPending(Descriptor descriptor) {
        if (pending == null) {
            pending = new LinkedList();
        }
        pending.add(descriptor);
    }

    public abstract static class Descriptor {

        private final ReferenceOwner owner;
        private final Class type;

        public Descriptor(ReferenceOwner owner, Class type) {
            this.owner = owner;
            this.type = type;
        }

        public Descriptor(ReferenceOwner owner, TypeDescriptor source) {
            this.owner = owner;
            this.type = source.getRawClass();
        }

    }

    public void bindTo(Object target) {
        // not supported here; always fails
        throw null;
    }

    public Object getValue() {
        // not supported here; always fails
        throw null;
    }

    public void accept(Visitor visitor) {
        //noop
    }

    @Override
    public String toString() {
        // Shows the owner key; String.valueOf prints null rather than failing when the key is
        // null.
        return String.valueOf(owner);
    }
}

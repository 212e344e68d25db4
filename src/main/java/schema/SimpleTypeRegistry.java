package schema;

import java.util.HashMap;
import java.util.Map;

/**
 * The param types by name.
 */
public class SimpleTypeRegistry {
    private static final SimpleTypeRegistry INSTANCE = new SimpleTypeRegistry();
    private final Map<String, SimpleType> types = new HashMap<>();

    private SimpleTypeRegistry() {
        add(new SimpleType(SchemaParser.INTEGER, Integer.MIN_VALUE, Integer.MAX_VALUE));
        add(new SimpleType(SchemaParser.LONG, Long.MIN_VALUE, Long.MAX_VALUE));
        add(new SimpleType(SchemaParser.BOOLEAN, null, null));
        add(new SimpleType(SchemaParser.STRING, null, null));
    }

    public static SimpleTypeRegistry getInstance() {
        return INSTANCE;
    }

    private void add(SimpleType type) {
        types.put(type.getName(), type);
    }

    public SimpleType getType(String name) {
        return types.get(name);
    }
}

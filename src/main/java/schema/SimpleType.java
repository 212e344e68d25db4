package schema;

/**
 * A named param type with its inclusive bounds (Integer for "integer", Long for "long", null for
 * the others).
 */
public class SimpleType {
    private final String name;
    private final Object min;
    private final Object max;

    public SimpleType(String name, Object min, Object max) {
        this.name = name;
        this.min = min;
        this.max = max;
    }

    public String getName() {
        return name;
    }

    public Object getMin() {
        return min;
    }

    public Object getMax() {
        return max;
    }
}

/*
 * Immutable holder for one meter parameter: its name, value, set time and posted state stored as
 * an int. time has no getter and is used only by toString.
 */
package app.util2;

/**
 *  A named meter parameter value with the time it was set and its posted state.
 */
public class MeterParam {

    private final String name;
    private final String value;
    private final long   time;
    private final int    posted;

    public MeterParam(String name, String value, long time, int posted) {
        this.name   = name;
        this.value  = value;
        this.time   = time;
        this.posted = posted;
    }

    public String getName()         { return name;      }
    public int    getPosted()       { return posted; }
    public String getValue () { return value; }

    /**
     * Produces a single line such as "NMS:MeterSdkParam name: a value: b time: 5 posted: 0".
     */
    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        str.append("NMS:MeterSdkParam ");
        str.append("name: "     ).append(this.name);
        str.append(" value: "   ).append(this.value);
        str.append(" time: "    ).append(this.time);
        str.append(" posted: "  ).append(this.posted);
        return str.toString();
    }

}

package debug;

/**
 * Turns on the VPN service's verbose logging and its shared session tracer.
 */
public class DebugSettings {
    public static boolean enabled = false;
}

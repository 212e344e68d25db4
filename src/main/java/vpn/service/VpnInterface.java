/*
 * Describes a controllable VPN service: callers read its state and status, register a VpnListener,
 * read its name, and start or stop it. Nested types supply the binder that hands the service out,
 * an immutable status made of an external flag and an optional detail, and the lifecycle states.
 */
package vpn.service;

import nmp.util.ThreadCache;

import android.os.Binder;

public interface VpnInterface {

    /**
     * A Binder subclass, so a bound client can obtain the VpnInterface through getService.
     */
    abstract class VpnBinder extends Binder {
        private final String tag = "VpnBinder";

        public abstract VpnInterface getService();
    }

    class VpnStatus {
        /**
         * These are shared preset statuses. All three are internal, and only the last two carry
         * detail text, so INTERNAL prints as "internal" on its own.
         */
        public static final VpnStatus INTERNAL = new VpnStatus(false);
        public static final VpnStatus BROWSER_INSTALLED = new VpnStatus(false, "Browser installed");
        public static final VpnStatus WATCHDOG_ALERT = new VpnStatus(false, "Watchdog alert");
        private final boolean external;
        private final Object detail;

        public VpnStatus(boolean external) {
            this(external, null);
        }

        /**
         * The detail may be any object or null; toString appends it in its own string form.
         */
        public VpnStatus(boolean external, Object detail) {
            this.external = external;
            this.detail = detail;
        }

        public Object getDetail() {
            return this.detail;
        }

        public boolean isExternal() {
            return this.external;
        }

        /**
         * Reuses the StringBuilder from the ThreadCache buffers, clearing it first. toString
         * copies the text, so later reuse of the builder does not change the result. For example,
         * BROWSER_INSTALLED gives "internal, Browser installed".
         */
        public String toString() {
            StringBuilder builder = ThreadCache.getInstance().getBuffers().builder;
            builder.delete(0, builder.length());
            builder.append(this.external ? "external" : "internal");
            if (this.detail != null) {
                builder.append(',');
                builder.append(' ');
                builder.append(this.detail);
            }
            return builder.toString();
        }
    }

    enum VpnState {
        STARTING,
        STARTED,
        STOPPING,
        STOPPED,
        ENABLED,
        DISABLED
    }

    VpnStatus getStatus();

    VpnState getState();

    void setCallback(VpnListener vpnListener);

    String getName();

    void start();

    void stop();
}

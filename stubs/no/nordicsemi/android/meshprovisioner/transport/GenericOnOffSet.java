package no.nordicsemi.android.meshprovisioner.transport;

import no.nordicsemi.android.meshprovisioner.ApplicationKey;

/**
 * Stand-in for the mesh library's Generic OnOff Set (the library is not served): state,
 * transaction id, transition time (resolution in the high 2 bits, steps in the low 6) and delay.
 */
public class GenericOnOffSet extends MeshMessage {

    public GenericOnOffSet(ApplicationKey appKey, boolean state, int tId, int transitionSteps,
                           int transitionResolution, int delay) {
        super(0x8202, new byte[]{(byte) (state ? 1 : 0), (byte) tId,
                (byte) (transitionResolution << 6 | transitionSteps & 0x3F), (byte) delay});
    }
}

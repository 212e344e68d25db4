package no.nordicsemi.android.meshprovisioner.transport;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the mesh library's Config Composition Data Status (the library is not served):
 * page 0, whose elements follow a 10-octet header, each with its location, the counts of SIG and
 * vendor models and their identifiers.
 */
public class ConfigCompositionDataStatus extends MeshMessage {

    public static final int OP_CODE = 0x02;

    ConfigCompositionDataStatus(byte[] parameters) {
        super(OP_CODE, parameters);
    }

    /**
     * The elements keyed by address; the first one's address is the node's unicast address.
     */
    public Map<Integer, Element> getElements(int unicastAddress) {
        Map<Integer, Element> elements = new HashMap<Integer, Element>();
        int offset = 11;
        for (int address = unicastAddress; offset + 4 <= parameters.length; address++) {
            int sigModels = parameters[offset + 2] & 0xFF;
            int vendorModels = parameters[offset + 3] & 0xFF;
            offset += 4;
            Map<Integer, MeshModel> models = new HashMap<Integer, MeshModel>();
            for (int i = 0; i < sigModels; i++, offset += 2) {
                int id = uint16(parameters, offset);
                models.put(id, new MeshModel(id));
            }
            for (int i = 0; i < vendorModels; i++, offset += 4) {
                int id = uint16(parameters, offset) << 16 | uint16(parameters, offset + 2);
                models.put(id, new MeshModel(id));
            }
            elements.put(address, new Element(address, models));
        }
        return elements;
    }
}

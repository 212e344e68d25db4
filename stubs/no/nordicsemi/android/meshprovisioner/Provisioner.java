package no.nordicsemi.android.meshprovisioner;

/**
 * Stand-in for the mesh library's provisioner (the library is not served): the unicast address
 * the gateway sends from, null while none is assigned.
 */
public class Provisioner {

    private Integer provisionerAddress;

    public Integer getProvisionerAddress() {
        return provisionerAddress;
    }

    public void setProvisionerAddress(Integer provisionerAddress) {
        this.provisionerAddress = provisionerAddress;
    }
}

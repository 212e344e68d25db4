/*
 * Declares the operations a Provisioner store must provide: saving, changing and removing records
 * singly or as lists, clearing them all, reading them by string identifiers, and a narrow call
 * that writes only a sequence number for the record with a given uuid.
 */
package no.nordicsemi.android.meshprovisioner.data;

import java.util.List;

import no.nordicsemi.android.meshprovisioner.Provisioner;

@SuppressWarnings("unused")
public interface ProvisionerDao {

    @SuppressWarnings("unused")
    void insert(final List<Provisioner> provisioners);

    @SuppressWarnings("unused")
    void insert(final Provisioner provisioner);

    @SuppressWarnings("unused")
    void delete(final Provisioner provisioner);

    @SuppressWarnings("unused")
    void update(final Provisioner provisioner);

    @SuppressWarnings("unused")
    void update(final List<Provisioner> provisioner);

    @SuppressWarnings("unused")
    void deleteAll();

    @SuppressWarnings("unused")
    List<Provisioner> getProvisioners(final String meshUUID);

    @SuppressWarnings("unused")
    Provisioner getProvisioner(final String uuid, final boolean meshUUID);

    @SuppressWarnings("unused")
    void updateSeqNumber(final String uuid, final int sequenceNumber);
}

/*
 * Room table row linking an app UID, the primary key, to a package id.
 */
package nlsn.emm.vpn.localdb

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class FrgAppPackage(
    @PrimaryKey val appUid: String,
    val appPackageId: String
)

/*
 * Room data-access interface for the FrgAppPackage table. Inserts, deletes and updates are suspend
 * functions; the lookups are not, so they run on the calling thread. The lookups return null when
 * no row matches.
 */
package nlsn.emm.vpn.localdb

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface FrgAppDAO {
    /**
     * Uses Room's default abort strategy, so inserting an existing appUid throws instead of
     * replacing the row.
     */
    @Insert
    suspend fun insert(frgAppPackage: FrgAppPackage)

    @Query("SELECT * from FrgAppPackage WHERE appUid = :appUid")
    fun getFrgAppFromUid(appUid: String): FrgAppPackage?

    @Query("SELECT * from FrgAppPackage WHERE appPackageId = :appPackageId")
    fun getFrgAppFromAppPackageId(appPackageId: String): FrgAppPackage?

    @Delete
    suspend fun delete(frgAppPackage: FrgAppPackage)

    /**
     * Room matches the row to update by its primary key, appUid.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(frgAppPackage: FrgAppPackage)

    @Query("SELECT * from FrgAppPackage")
    fun getAllFrgApp(): List<FrgAppPackage>

}

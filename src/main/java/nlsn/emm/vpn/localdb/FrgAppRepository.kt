/*
 * Forwards each call unchanged to FrgAppDAO. Writes stay suspend functions. Reads stay blocking
 * calls that return null, or an empty list, when nothing matches.
 */
package nlsn.emm.vpn.localdb

class FrgAppRepository(private val frgAppDAO: FrgAppDAO) {
    suspend fun insertFrgApp(frgAppPackage: FrgAppPackage) = frgAppDAO.insert(frgAppPackage)

    suspend fun updateFrgApp(frgAppPackage: FrgAppPackage) = frgAppDAO.update(frgAppPackage)

    suspend fun deleteFrgApp(frgAppPackage: FrgAppPackage) = frgAppDAO.delete(frgAppPackage)

    /**
     * This call is not suspend, so it blocks the calling thread until the query returns.
     */
    fun getFrgAppFromUid(appUid: String) = frgAppDAO.getFrgAppFromUid(appUid)

    fun getFrgAppFromPackageId(appPackageId: String) =
        frgAppDAO.getFrgAppFromAppPackageId(appPackageId)

    fun getAllFrgApp(): List<FrgAppPackage> = frgAppDAO.getAllFrgApp()
}

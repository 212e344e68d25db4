/*
 * Singleton that builds its repository from the app database the first time the object is touched.
 * It exposes package and UID lookups and inserts.
 */
package nlsn.emm.vpn.localdb

import nlsn.emm.vpn.service.ContextService

/**
 * Singleton object holding repository for frg app, provide accessors and also the insert feature
 */
object FrgAppService {
    private var frgAppRepository: FrgAppRepository? = null

    /**
     * Runs on first access, so ContextService must already hold the app context by then.
     */
    init  {
        val db = DnsVpnDatabase.getDnsVpnDatabase(ContextService.requireAppContext())
        frgAppRepository = FrgAppRepository(db.frgAppDao())
    }

    /**
     * A null argument fails at the not-null assertion before any query runs.
     */
    suspend fun getFrgAppPackage(appPackageId: String?): FrgAppPackage? =
        frgAppRepository?.getFrgAppFromPackageId(appPackageId!!)

    suspend fun getFrgAppPackageFromUid(appUid: String?): FrgAppPackage? =
        frgAppRepository?.getFrgAppFromUid(appUid!!)

    suspend fun insertFrgApp(frgAppPackage: FrgAppPackage) {
        frgAppRepository?.insertFrgApp(frgAppPackage)
    }
}

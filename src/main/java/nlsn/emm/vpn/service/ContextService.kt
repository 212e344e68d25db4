package nlsn.emm.vpn.service

import android.content.Context

/**
 * The application context of the VPN side, given by the Application at start.
 */
object ContextService {
    @Volatile
    private var appContext: Context? = null

    fun setAppContext(context: Context) {
        appContext = context.applicationContext
    }

    fun requireAppContext(): Context = appContext ?: throw IllegalStateException("ContextService has no app context yet")
}

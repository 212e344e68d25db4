/*
 * Describes one build's config; omitted languages, payload and lastRefresh take these defaults.
 */
package nlsn.emm.vpn.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BlockaRepoConfig(
        val name: String,
        val forBuild: String,
        val supportedLanguages: List<String>? = null,
        val payload: BlockaRepoPayload? = null,
        val lastRefresh: Long = 0
)

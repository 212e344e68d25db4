/*
 * Models a repo document: syntax version, one common config and per-build configs.
 */
package nlsn.emm.vpn.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BlockaRepo(
        val syntaxVersion: Int,
        val common: BlockaRepoConfig,
        val buildConfigs: List<BlockaRepoConfig>
)

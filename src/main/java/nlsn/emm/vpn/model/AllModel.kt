package nlsn.emm.vpn.model

import com.squareup.moshi.JsonClass

// Extra models

@JsonClass(generateAdapter = true)
data class TokenStatus(
        val status: String,
        val status_desc: String
)

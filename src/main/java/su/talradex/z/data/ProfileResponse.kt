/*
 * Serializable profile reply; user falls back to null when the payload omits it.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfileResponse(
    val user: ProfileUserDto? = null,
)

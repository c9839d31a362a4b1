/*
 * Serializable body holding one refresh token, required because it has no default.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

@Serializable
data class RefreshBody(
    val refreshToken: String,
)

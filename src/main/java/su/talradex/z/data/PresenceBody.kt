/*
 * Serializable body of four optional strings, each defaulting to null, so any of them may be
 * omitted.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

@Serializable
data class PresenceBody(
    val presenceStatus: String? = null,
    val statusText: String? = null,
    val playingSlug: String? = null,
    val playingTitle: String? = null,
)

/*
 * Serializable pairing of a channel id with an optional other user, null if missing.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

@Serializable
data class DmPeerDto(
    val channelId: String,
    val other: ChatUserDto? = null,
)

/*
 * Serializable record holding an id and an optional FriendUser, which defaults to null when
 * absent.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

@Serializable
data class PendingFriendDto(
    val id: String,
    val from: FriendUser? = null,
)

/*
 * Holds friends and pending lists; a missing list decodes as empty.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

@Serializable
data class FriendsResponse(
    val friends: List<FriendDto> = emptyList(),
    val pending: List<PendingFriendDto> = emptyList()
)

/*
 * Wraps the friend search hits; a missing results key decodes to an empty list.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

@Serializable
data class FriendSearchResponse(
    val results: List<FriendSearchHit> = emptyList(),
)

/*
 * Describes one friend search result, decoded with kotlinx.serialization.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

/**
 * Only id is required; missing keys take the defaults below: null, false or zero.
 */
@Serializable
data class FriendSearchHit(
    val id: String,
    val username: String? = null,
    val displayName: String? = null,
    val profileSlug: String? = null,
    val avatarUrl: String? = null,
    val statusText: String? = null,
    val online: Boolean = false,
    val sharedGames: Int = 0,
)

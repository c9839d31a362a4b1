/*
 * Describes one friend's profile and online presence as a kotlinx-serializable record.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

/**
 * Decoding requires only id and username; absent fields default to null or false.
 */
@Serializable
data class FriendDto(
    val id: String,
    val username: String,
    val displayName: String? = null,
    val profileSlug: String? = null,
    val statusText: String? = null,
    val online: Boolean = false,
    val playingTitle: String? = null,
    val avatarUrl: String? = null,
)

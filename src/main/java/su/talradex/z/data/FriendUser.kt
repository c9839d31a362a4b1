/*
 * Serializable friend record whose id and username both default to null when absent.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

@Serializable
data class FriendUser(
    val id: String? = null,
    val username: String? = null
)

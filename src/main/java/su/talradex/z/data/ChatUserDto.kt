package su.talradex.z.data

import kotlinx.serialization.Serializable

/** DTO участника чата. */
@Serializable
data class ChatUserDto(
    val id: String,
    val username: String,
    val avatarUrl: String? = null,
    val presenceStatus: String? = null,
    val playingTitle: String? = null,
)

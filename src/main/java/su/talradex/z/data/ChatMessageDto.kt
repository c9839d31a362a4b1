package su.talradex.z.data

import kotlinx.serialization.Serializable

/** DTO сообщения чата. */
@Serializable
data class ChatMessageDto(
    val id: String,
    val body: String,
    val createdAt: String = "",
    val user: ChatUserDto? = null,
)

package su.talradex.z.data

import kotlinx.serialization.Serializable

/** SSE event payload. */
@Serializable
data class SseMessageEvent(
    val type: String = "",
    val channelId: String? = null,
    val message: ChatMessageDto? = null,
    val needAuth: Boolean = false,
)

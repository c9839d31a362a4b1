package su.talradex.z.data

import kotlinx.serialization.Serializable

/**
 * Ответ от сервера при отправке (сообщение или ошибка).
 */
@Serializable
data class SendMessageResponse(
    val message: ChatMessageDto? = null,
    val error: String? = null,
)

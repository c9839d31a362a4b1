/*
 * Serializable list of ChatMessageDto; a missing messages field decodes as an empty list.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

@Serializable
data class MessagesResponse(val messages: List<ChatMessageDto> = emptyList())

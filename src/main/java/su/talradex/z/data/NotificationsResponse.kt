package su.talradex.z.data

import kotlinx.serialization.Serializable

/** Список + счётчик непрочитанных. */
@Serializable
data class NotificationsResponse(
    val items: List<AppNotificationDto> = emptyList(),
    val unread: Int = 0,
)

package su.talradex.z.data

import kotlinx.serialization.Serializable

/** Уведомление; href — ссылка внутри приложения или null. */
@Serializable
data class AppNotificationDto(
    val id: String,
    val title: String = "",
    val body: String = "",
    val href: String? = null,
    val read: Boolean = false,
    val createdAt: String = "",
)

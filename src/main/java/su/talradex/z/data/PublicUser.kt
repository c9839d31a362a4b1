package su.talradex.z.data

import kotlinx.serialization.Serializable

/** Публичный профиль пользователя. */
@Serializable
data class PublicUser(
    val id: String,
    val username: String,
    val email: String? = null,
    val role: String? = null,
    val balance: Int = 0,
    val avatarUrl: String? = null,
)

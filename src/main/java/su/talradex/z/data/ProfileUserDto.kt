package su.talradex.z.data

import kotlinx.serialization.Serializable

/** Профиль пользователя для редактирования. */
@Serializable
data class ProfileUserDto(
    val id: String,
    val username: String,
    val avatarUrl: String? = null,
    val displayName: String? = null,
    val profileSlug: String? = null,
    val bio: String? = null,
    val statusText: String? = null,
    val presenceStatus: String? = null,
)

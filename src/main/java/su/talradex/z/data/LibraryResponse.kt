package su.talradex.z.data

import kotlinx.serialization.Serializable

/** Игры пользователя. */
@Serializable
data class LibraryResponse(
    val games: List<GameDto> = emptyList(),
)

/*
 * Wraps one required game plus an optional error text that defaults to null.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

@Serializable
data class GameDetailResponse(
    val game: GameDto,
    val error: String? = null
)

/*
 * Serializable holder for a games list that stays empty when the field is absent.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

@Serializable
data class StoreResponse(
    val games: List<GameDto> = emptyList(),
)

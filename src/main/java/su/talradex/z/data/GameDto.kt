/*
 * A serializable game record where only id, slug and title must be present; absent fields take
 * their defaults.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

/**
 * trailerUrl and systemReqs default to null, so readers need null checks.
 */
@Serializable
data class GameDto(
    val id: String,
    val slug: String,
    val title: String,
    val description: String = "",
    val coverUrl: String = "",
    val priceZc: Int = 0,
    val platforms: List<String> = emptyList(),
    val versions: List<VersionDto> = emptyList(),
    val trailerUrl: String? = null,
    val systemReqs: String? = null,
)

/*
 * Serializable record of a game's optional id, slug and title.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

/**
 * Missing keys decode to the null defaults.
 */
@Serializable
data class LauncherGame(
    val id: String? = null,
    val slug: String? = null,
    val title: String? = null,
)

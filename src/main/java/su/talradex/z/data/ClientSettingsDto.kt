/*
 * Client settings payload for kotlinx serialization; every field defaults to null when the key is
 * absent.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

@Serializable
data class ClientSettingsDto(
    val language: String? = null,
    val gamesPath: String? = null,
    val autostart: Boolean? = null,
    val minimizeToTray: Boolean? = null,
)

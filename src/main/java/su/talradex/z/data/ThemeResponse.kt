/*
 * Serializable pair of optional theme and client settings, each null when absent.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

@Serializable
data class ThemeResponse(
    val theme: ZThemeDto? = null,
    val client: ClientSettingsDto? = null,
)

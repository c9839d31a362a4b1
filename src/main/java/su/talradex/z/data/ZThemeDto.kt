/*
 * Holds optional theme settings for kotlinx serialization; every property defaults to null, so any
 * key missing from decoded input becomes null rather than failing.
 */
package su.talradex.z.data

import kotlinx.serialization.Serializable

@Serializable
data class ZThemeDto(
    val sidebar: String? = null,
    val topbar: String? = null,
    val panel: String? = null,
    val content: String? = null,
    val accent: String? = null,
    val text: String? = null,
    val muted: String? = null,
    val wallpaper: String? = null,
    val wallpaperDim: Float? = null,
    val wallpaperBlur: Float? = null,
    val radius: Int? = null,
)

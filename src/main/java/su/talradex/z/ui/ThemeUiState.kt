/*
 * Holds the app theme as color strings, wallpaper settings and a corner radius; toUi builds it
 * from a ZThemeDto, replacing each null field with its default, and toDto copies every field back
 * into a ZThemeDto.
 */
package su.talradex.z.ui

import su.talradex.z.data.ZThemeDto

data class ThemeUiState(
  val accent: String = "#a855f7",
  val content: String = "#0f0d14",
  val panel: String = "#1c1828",
  val text: String = "#f3eefc",
  val muted: String = "#9b93b0",
  val wallpaper: String = "",
  val wallpaperDim: Float = 0.55f,
  val radius: Int = 14,
)

/** Field to field; a missing value takes the default. */
fun ZThemeDto.toUi(): ThemeUiState {
  /**
   * A fresh default instance supplies the fallbacks, so a DTO with a null radius, for example,
   * yields radius 14.
   */
  val d = ThemeUiState()
  return ThemeUiState(
    accent = accent ?: d.accent,
    content = content ?: d.content,
    panel = panel ?: d.panel,
    text = text ?: d.text,
    muted = muted ?: d.muted,
    wallpaper = wallpaper ?: d.wallpaper,
    wallpaperDim = wallpaperDim ?: d.wallpaperDim,
    radius = radius ?: d.radius,
  )
}

fun toDto(theme: ThemeUiState): ZThemeDto = ZThemeDto(
  panel = theme.panel,
  content = theme.content,
  accent = theme.accent,
  text = theme.text,
  muted = theme.muted,
  wallpaper = theme.wallpaper,
  wallpaperDim = theme.wallpaperDim,
  radius = theme.radius,
)

package su.talradex.z.ui

/**
 * Colours are held as "#rrggbb" strings and are not parsed here.
 */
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

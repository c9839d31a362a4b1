/*
 * Renders ThemeScreen with the view model and a change callback.
 */
package su.talradex.z.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/** «Экран Тема». */
internal class MainShellTheme(
    private val vm: ZViewModel,
    private val theme: ThemeUiState,
    private val onThemeChange: (ThemeUiState) -> Unit,
) {
    /**
     * theme is fixed when the class is built, so a different theme reaches the screen only through
     * a new instance.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ThemeScreen(vm, theme, onThemeChange)
    }
}

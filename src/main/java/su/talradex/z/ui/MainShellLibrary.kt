/*
 * Renders LibraryScreen and turns a chosen game slug into a navigation to "game/<slug>".
 */
package su.talradex.z.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** «Экран библиотека». */
internal class MainShellLibrary(
    private val vm: ZViewModel,
    private val nav: NavHostController,
) {
    /**
     * The slug is appended to the route text as given, with no encoding step.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        val onOpenGame: (String) -> Unit = { slug -> nav.navigate("game/$slug") }
        LibraryScreen(vm, onOpenGame = onOpenGame)
    }
}

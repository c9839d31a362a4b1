/*
 * Renders GameScreen for the slug taken from the back-stack entry; closing pops the stack.
 */
package su.talradex.z.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** «Экран игры». */
internal class MainShellGame(
    private val vm: ZViewModel,
    private val nav: NavHostController,
) {
    /**
     * A missing slug becomes an empty string, so GameScreen never receives null.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
        val slug = entry.arguments?.getString("slug").orEmpty()
        GameScreen(vm = vm, slug = slug, onClose = { nav.popBackStack() })
    }
}

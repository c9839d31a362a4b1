/*
 * Renders ProfileEditScreen with the shared view model.
 */
package su.talradex.z.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** «Экран ProfileEdit». */
internal class MainShellProfileEdit(
    private val vm: ZViewModel,
    private val nav: NavHostController,
) {
    /**
     * Back pops nav's stack instead of navigating to a fixed route, so it returns to whichever
     * destination opened this one.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ProfileEditScreen(vm, onBack = { nav.popBackStack() })
    }
}

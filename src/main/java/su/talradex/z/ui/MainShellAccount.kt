/*
 * Supplies the account destination's composable body, passing the shared view model and logout
 * callback to AccountScreen.
 */
package su.talradex.z.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** «Экран аккаунт». */
internal class MainShellAccount(
    private val vm: ZViewModel,
    private val onLogout: () -> Unit,
    private val nav: NavHostController,
) {
    /**
     * AccountScreen only invokes the edit action; nav does the push to "profile-edit".
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        val onEditProfile: () -> Unit = { nav.navigate("profile-edit") }
        AccountScreen(vm, onLogout, onEditProfile)
    }
}

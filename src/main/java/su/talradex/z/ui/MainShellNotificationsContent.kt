/*
 * Hosts the notifications screen as a navigation destination. Back pops the stack. Opening a link
 * first pops notifications off the stack, then hands the href to mainShellOpenHref on the same
 * controller.
 */
package su.talradex.z.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class MainShellNotificationsContent(
    private val vm: ZViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        NotificationsScreen(
            vm = vm,
            onBack = { nav.popBackStack() },
            onOpenHref = { href ->
                nav.popBackStack()
                mainShellOpenHref(nav, href)
            },
        )
    }
}

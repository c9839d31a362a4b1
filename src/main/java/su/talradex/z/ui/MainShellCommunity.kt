/*
 * Renders CommunityScreen and gives it a callback that opens a direct-message route for a channel
 * and peer.
 */
package su.talradex.z.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLEncoder

/** «Экран Сообщество». */
internal class MainShellCommunity(
    private val vm: ZViewModel,
    private val nav: NavHostController,
) {
    /**
     * The peer id is URL-encoded so reserved characters such as "/" or spaces stay inside a single
     * path segment of the route.
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        val onOpenDm: (channelId: String, peerUserId: String) -> Unit = { channelId, peerUserId ->
            val enc = URLEncoder.encode(peerUserId, "UTF-8")
            nav.navigate("dm/$channelId/$enc")
        }
        CommunityScreen(vm, onOpenDm = onOpenDm)
    }
}

/*
 * Reads the channel id and encoded peer from the back-stack entry, decodes the peer, and renders
 * DmChatScreen with the current user id; back pops the stack.
 */
package su.talradex.z.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLDecoder

/** «Экран ЛС». */
internal class MainShellDmChat(
    private val vm: ZViewModel,
    private val nav: NavHostController,
    private val myUserId: MutableState<String>,
) {
    /**
     * Missing arguments fall back to empty strings. A malformed escape such as "%zz" makes decode
     * throw, so the raw text is kept, while "a+b" decodes to "a b".
     */
    val content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
        val channelId = entry.arguments?.getString("channelId").orEmpty()
        val peerEnc = entry.arguments?.getString("user").orEmpty()
        // «-» в маршруте означает пустого собеседника
        val peerUserId = runCatching { URLDecoder.decode(peerEnc, "UTF-8") }.getOrElse { peerEnc }.let {
            if (it == "-") "" else it
        }
        DmChatScreen(
            vm = vm,
            channelId = channelId,
            peerName = peerUserId,
            myUserId = myUserId.value,
            onBack = { nav.popBackStack() },
        )
    }
}

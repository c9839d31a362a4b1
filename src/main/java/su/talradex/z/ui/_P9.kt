package su.talradex.z.ui

// Temporary placeholder: issue 9 replaces this file.
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import su.talradex.z.data.*

@Composable fun NotificationsScreen(vm: ZViewModel, onBack: () -> Unit, onOpenHref: (String) -> Unit) {}
object ZNotifications {
    fun lastSeenUnread(ctx: Context): Int = 0
    fun setLastSeenUnread(ctx: Context, n: Int) {}
    fun canPost(ctx: Context): Boolean = false
    fun show(ctx: Context, title: String, body: String, href: String?, id: Int) {}
}

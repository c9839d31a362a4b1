/*
 * Wraps one friend as a no-argument callback that opens their chat through openChat with the
 * shared opening and error states.
 */
package su.talradex.z.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import su.talradex.z.data.FriendDto

internal class OpenFriendChat(
    private val friend: FriendDto,
    private val scope: CoroutineScope,
    private val opening: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val vm: ZViewModel,
    private val onOpenDm: (String, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Only the friend's username reaches openChat.
        openChat(scope, opening, error, vm, onOpenDm, friend.username)
    }
}

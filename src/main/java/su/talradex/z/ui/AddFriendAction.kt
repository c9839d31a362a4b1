/*
 * Sends a friend request for the trimmed username and stores any error; on success it clears the
 * input and refreshes the lists.
 */
package su.talradex.z.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import su.talradex.z.data.DmPeerDto
import su.talradex.z.data.FriendDto
import su.talradex.z.data.PendingFriendDto

internal suspend fun addFriendAndReload(
    vm: ZViewModel,
    username: MutableState<String>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    friends: MutableState<List<FriendDto>>,
    pending: MutableState<List<PendingFriendDto>>,
    dms: MutableState<List<DmPeerDto>>,
) {
    // Trimmed first, so " bob " is sent as "bob".
    val s = username.value.trim()
    // addFriend yields an error message, or null when the request succeeded
    error.value = vm.api.addFriend(s)
    if (error.value == null) {
        // Cleared only on success, so a rejected name stays for editing.
        username.value = ""
        reload(scope, vm, friends, pending, dms)
    }
}

/*
 * Accepts an incoming friend request by its id, then refreshes the friends, pending and DM lists
 * through reload.
 */
package su.talradex.z.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import su.talradex.z.data.DmPeerDto
import su.talradex.z.data.FriendDto
import su.talradex.z.data.PendingFriendDto

internal suspend fun acceptPendingFriend(
    vm: ZViewModel,
    p: PendingFriendDto,
    scope: CoroutineScope,
    friends: MutableState<List<FriendDto>>,
    pending: MutableState<List<PendingFriendDto>>,
    dms: MutableState<List<DmPeerDto>>,
) {
    // Awaited before reload, so the refresh sees the accepted request.
    vm.api.acceptFriend(p.id)
    reload(scope, vm, friends, pending, dms)
}

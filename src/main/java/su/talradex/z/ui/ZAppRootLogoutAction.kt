/*
 * Ends the session by awaiting the API logout, then clearing loggedIn. signOut is the only entry
 * point, and it builds a new action on each call.
 */
package su.talradex.z.ui

import androidx.compose.runtime.MutableState

private class ZAppRootLogoutAction(
    private val vm: ZViewModel,
    private val loggedIn: MutableState<Boolean>,
) {
    suspend fun logout() {
        vm.api.logout()
        loggedIn.value = false
    }
}

internal suspend fun signOut(vm: ZViewModel, loggedIn: MutableState<Boolean>) {
    ZAppRootLogoutAction(vm, loggedIn).logout()
}

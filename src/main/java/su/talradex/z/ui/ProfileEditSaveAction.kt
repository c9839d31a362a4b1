/*
 * Sends the edited profile fields as one patch and writes the outcome to msg. The caller owns
 * every text state, and save must run in a coroutine.
 */
package su.talradex.z.ui

import androidx.compose.runtime.MutableState
import su.talradex.z.data.ProfilePatchBody

internal class ProfileEditSaveAction(
    private val vm: ZViewModel,
    private val displayName: MutableState<String>,
    private val slug: MutableState<String>,
    private val bio: MutableState<String>,
    private val statusText: MutableState<String>,
    private val presence: MutableState<String>,
    private val msg: MutableState<String>,
) {
    suspend fun save() {
        // A null result counts as success. Blank name and slug become null, while bio and status
        // are sent even when empty.
        msg.value = vm.api.patchProfile(
            ProfilePatchBody(
                displayName = displayName.value.trim().ifBlank { null },
                profileSlug = slug.value.trim().ifBlank { null },
                bio = bio.value,
                statusText = statusText.value,
                presenceStatus = presence.value,
            ),
        ) ?: "Сохранено"
        // Presence is posted only when the patch returned null.
        if (msg.value == "Сохранено") vm.api.postPresence(presence.value)
    }
}

/*
 * Downloads an update through UpdateChecker, feeds the progress fraction and byte counts into
 * Compose state, then reports the outcome in msg and clears busy.
 */
package su.talradex.z.ui

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import su.talradex.z.data.AndroidLatestResponse

internal suspend fun downloadUpdate(
    context: Context,
    vm: ZViewModel,
    response: AndroidLatestResponse,
    progress: MutableFloatState,
    readBytes: MutableState<Long>,
    totalBytes: MutableState<Long>,
    msg: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    val result = UpdateChecker.downloadAndPrompt(
        context,
        vm.api,
        response,
        { progress.floatValue = it },
        { read, total ->
            readBytes.value = read
            // Total size is only known when the server reports it
            if (total > 0L) totalBytes.value = total
        }
    )
    result.onSuccess {
        msg.value = "Установи обновление"
    }
    result.onFailure {
        // msg takes the exception message, which may be null.
        msg.value = it.message
    }
    // Runs after either outcome, so busy is cleared whether the download succeeded or failed.
    busy.value = false
}

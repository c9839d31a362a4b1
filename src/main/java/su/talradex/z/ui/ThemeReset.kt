/*
 * Uploads the reset theme through vm.api and puts the returned error, or a success text, into msg.
 */
package su.talradex.z.ui

import androidx.compose.runtime.MutableState

internal suspend fun resetTheme(
    vm: ZViewModel,
    reset: ThemeUiState,
    msg: MutableState<String?>
) {
    val upload = toDto(reset)
    val err = vm.api.saveTheme(upload)
    msg.value = err ?: "Сброшено"
}

/*
 * Uploads the current draft theme through vm.api; msg gets the returned error, or a success text
 * when it is null.
 */
package su.talradex.z.ui

import androidx.compose.runtime.MutableState

internal suspend fun saveThemeDraft(
    vm: ZViewModel,
    draft: MutableState<ThemeUiState>,
    msg: MutableState<String?>
) {
    val upload = toDto(draft.value)
    val err = vm.api.saveTheme(upload)
    msg.value = err ?: "Сохранено в аккаунт"
}

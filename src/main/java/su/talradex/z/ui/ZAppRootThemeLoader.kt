package su.talradex.z.ui

import androidx.compose.runtime.MutableState

private class ZAppRootThemeLoader(
    private val vm: ZViewModel,
    private val theme: MutableState<ThemeUiState>,
) {
    suspend fun load() {
        // A null result leaves the current theme in place.
        vm.api.getTheme()?.let { theme.value = it.toUi() }
    }
}

/** Loads the account theme; a failed request leaves the current one. */
internal suspend fun startSession(vm: ZViewModel, theme: MutableState<ThemeUiState>) {
    apiCatching { ZAppRootThemeLoader(vm, theme).load() }
}

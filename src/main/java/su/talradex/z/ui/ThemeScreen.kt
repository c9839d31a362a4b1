/*
 * Edits a draft copy of the theme and pushes every change to onThemeChange at once. Text fields
 * hold colour strings and the wallpaper URL, and two sliders set wallpaper dim and corner radius.
 * Save sends the draft state through saveThemeDraft. Reset first applies ThemeUiState() locally,
 * then sends it through resetTheme. A thrown failure in either call shows a connection message in
 * msg.
 */
package su.talradex.z.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Edits a draft of [theme]; every change goes to [onThemeChange] at once, so the whole app shows it.
 * Colours are kept as typed: one that doesn't parse is drawn with the default (see themeColor).
 */
@Composable
fun ThemeScreen(vm: ZViewModel, theme: ThemeUiState, onThemeChange: (ThemeUiState) -> Unit) {
    // Rebuilt from the theme handed back, so it follows both edits and a later account theme load.
    val draft = remember(theme) { mutableStateOf(theme) }
    val msg = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // A snapshot for this composition only. edit reads draft.value instead, so a change builds on
    // the latest draft.
    val t = draft.value
    fun edit(change: (ThemeUiState) -> ThemeUiState) {
        draft.value = change(draft.value)
        onThemeChange(draft.value)
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Оформление", style = MaterialTheme.typography.titleLarge)
        ThemeField("Акцент", t.accent) { v -> edit { it.copy(accent = v) } }
        ThemeField("Фон", t.content) { v -> edit { it.copy(content = v) } }
        ThemeField("Панели", t.panel) { v -> edit { it.copy(panel = v) } }
        ThemeField("Текст", t.text) { v -> edit { it.copy(text = v) } }
        ThemeField("Приглушённый текст", t.muted) { v -> edit { it.copy(muted = v) } }
        ThemeField("Обои (URL)", t.wallpaper) { v -> edit { it.copy(wallpaper = v) } }
        // Dim uses the slider's default 0..1 range and is shown as a percent, so 0.35 reads as
        // 35%.
        Text("Затемнение обоев: ${(t.wallpaperDim * 100).roundToInt()}%")
        Slider(value = t.wallpaperDim, onValueChange = { v -> edit { it.copy(wallpaperDim = v) } })
        Text("Скругление: ${t.radius} dp")
        // Range 0..32 with 31 steps gives 33 stops one dp apart. roundToInt snaps any in-between
        // float, so 12.4 becomes 12.
        Slider(
            value = t.radius.toFloat(),
            onValueChange = { v -> edit { it.copy(radius = v.roundToInt()) } },
            valueRange = 0f..32f,
            steps = 31,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Gets the draft state itself, not a copy, so it saves what is current when it runs.
            Button(onClick = {
                scope.launch { apiCatching { saveThemeDraft(vm, draft, msg) }.onFailure { msg.value = "Нет связи с сервером" } }
            }) { Text("Сохранить") }
            // Defaults are applied locally before the request, so the app shows them even if the
            // reset fails to reach the server.
            OutlinedButton(onClick = {
                val reset = ThemeUiState()
                edit { reset }
                scope.launch { apiCatching { resetTheme(vm, reset, msg) }.onFailure { msg.value = "Нет связи с сервером" } }
            }) { Text("Сбросить") }
        }
        msg.value?.let { Text(it) }
    }
}

/**
 * Passes text through unchanged. Validation of colours happens only where they are drawn.
 */
@Composable
private fun ThemeField(label: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

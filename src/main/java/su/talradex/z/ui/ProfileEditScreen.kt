/*
 * Edits the signed-in user's profile fields and presence. Each field is a remembered string state.
 * getProfile fills them once, with missing values as empty strings and presence defaulting to
 * "ONLINE". ProfileEditSaveAction is built once with those same state objects, so at save time it
 * reads whatever the user has typed. Connection failures on load or save go to msg, which shows
 * only when it isn't empty.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Pairs of server presence code and chip label. Only the code is stored in presence.
 */
private val presences = listOf("ONLINE" to "В сети", "AWAY" to "Отошёл", "BUSY" to "Занят", "INVISIBLE" to "Невидим")

/** Edits the signed-in user's profile and presence. */
@Composable
fun ProfileEditScreen(vm: ZViewModel, onBack: () -> Unit) {
    val displayName = remember { mutableStateOf("") }
    val slug = remember { mutableStateOf("") }
    val bio = remember { mutableStateOf("") }
    val statusText = remember { mutableStateOf("") }
    val presence = remember { mutableStateOf("ONLINE") }
    val msg = remember { mutableStateOf("") }
    // Remembered, so one action keeps holding these exact state objects across recompositions.
    val save = remember { ProfileEditSaveAction(vm, displayName, slug, bio, statusText, presence, msg) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        // A null profile leaves the defaults in place without any message.
        apiCatching { vm.api.getProfile() }
            .onSuccess { p ->
                p ?: return@onSuccess
                displayName.value = p.displayName.orEmpty()
                slug.value = p.profileSlug.orEmpty()
                bio.value = p.bio.orEmpty()
                statusText.value = p.statusText.orEmpty()
                // A missing presence falls back to ONLINE, like the initial value.
                presence.value = p.presenceStatus ?: "ONLINE"
            }
            .onFailure { msg.value = "Нет связи с сервером" }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
            Text("Профиль", style = MaterialTheme.typography.titleLarge)
        }
        ProfileField("Имя", displayName)
        ProfileField("Адрес профиля", slug)
        // The bio field is the only one that wraps onto several lines.
        ProfileField("О себе", bio, singleLine = false)
        ProfileField("Статус", statusText)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for ((value, label) in presences) {
                // Exactly one chip is selected, the one whose code equals presence. A code not in
                // the list selects none.
                FilterChip(selected = presence.value == value, onClick = { presence.value = value }, label = { Text(label) })
            }
        }
        Button(onClick = {
            scope.launch { apiCatching { save.save() }.onFailure { msg.value = "Нет связи с сервером" } }
        }) { Text("Сохранить") }
        if (msg.value.isNotEmpty()) Text(msg.value)
    }
}

/**
 * Writes each keystroke straight into the state it was given, and that state is what the save
 * reads.
 */
@Composable
private fun ProfileField(label: String, state: MutableState<String>, singleLine: Boolean = true) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = singleLine,
        modifier = Modifier.fillMaxWidth(),
    )
}

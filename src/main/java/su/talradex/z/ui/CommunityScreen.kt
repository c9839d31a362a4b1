/*
 * Builds the community page from remembered state lists and fills them through reload, which
 * fetches friends, pending requests and dialogues. Actions launch coroutines in the composition's
 * scope; adding a found player by slug calls reload again after it succeeds. The search field
 * drives its own effect keyed on the query. Opening a chat goes through openChat, which disables
 * every write button with one shared flag and then hands the channel id to the caller's
 * navigation.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import su.talradex.z.data.DmPeerDto
import su.talradex.z.data.FriendDto
import su.talradex.z.data.FriendSearchHit
import su.talradex.z.data.OpenDmResponse
import su.talradex.z.data.PendingFriendDto

/**
 * Shown in place of a server reply when a request on this screen throws.
 */
private const val NO_NETWORK = "Нет связи с сервером"

/** Friends, friend requests, player search and the dialogue list. */
@Composable
fun CommunityScreen(vm: ZViewModel, onOpenDm: (String, String) -> Unit) {
    val friends = remember { mutableStateOf<List<FriendDto>>(emptyList()) }
    val pending = remember { mutableStateOf<List<PendingFriendDto>>(emptyList()) }
    val dms = remember { mutableStateOf<List<DmPeerDto>>(emptyList()) }
    val username = remember { mutableStateOf("") }
    val addError = remember { mutableStateOf<String?>(null) }
    val query = remember { mutableStateOf("") }
    val hits = remember { mutableStateOf<List<FriendSearchHit>>(emptyList()) }
    val hitError = remember { mutableStateOf<String?>(null) }
    // Shared by all friend rows: while one chat is opening, every write button is disabled.
    val opening = remember { mutableStateOf(false) }
    val openError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) { reload(scope, vm, friends, pending, dms) }
    // Each change of the query starts a new search and cancels the one before.
    LaunchedEffect(query.value) {
        // Trimmed, so a query of only spaces clears the hits without a request; a failed search
        // also shows no hits.
        val q = query.value.trim()
        hits.value = if (q.isEmpty()) emptyList() else apiCatching { vm.api.searchFriends(q) }.getOrDefault(emptyList())
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedTextField(
            value = username.value,
            onValueChange = { username.value = it },
            label = { Text("Имя пользователя") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Button(onClick = {
            scope.launch {
                // Any exception from the add-and-reload helper replaces its error with the network
                // message.
                apiCatching { addFriendAndReload(vm, username, addError, scope, friends, pending, dms) }
                    .onFailure { addError.value = NO_NETWORK }
            }
        }) { Text("Добавить в друзья") }
        ErrorText(addError.value)

        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            label = { Text("Поиск игроков") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        for (hit in hits.value) {
            // Hits without a profile slug get a disabled button, since adding here goes by slug.
            val slug = hit.profileSlug
            PersonRow(hit.displayName ?: hit.username ?: "—", "Общих игр: ${hit.sharedGames}", "Добавить", slug != null) {
                if (slug != null) scope.launch {
                    // The call's result is kept as the error text: null means the request went
                    // through, and only then are the lists reloaded; a thrown exception shows
                    // NO_NETWORK.
                    hitError.value = apiCatching { vm.api.addFriendBySlug(slug) }.getOrElse { NO_NETWORK }
                    if (hitError.value == null) reload(scope, vm, friends, pending, dms)
                }
            }
        }
        ErrorText(hitError.value)

        if (pending.value.isNotEmpty()) Text("Заявки в друзья", fontWeight = FontWeight.SemiBold)
        for (p in pending.value) {
            PersonRow(p.from?.username ?: "—", null, "Принять") {
                scope.launch { apiCatching { acceptPendingFriend(vm, p, scope, friends, pending, dms) } }
            }
        }

        Text("Друзья · ${friends.value.size}", fontWeight = FontWeight.SemiBold)
        for (f in friends.value) {
            // An online friend playing "Chess" reads "В сети · Играет в Chess"; without a title
            // only the presence part remains.
            val status = listOfNotNull(if (f.online) "В сети" else "Не в сети", f.playingTitle?.let { "Играет в $it" })
            PersonRow(
                f.displayName ?: f.username,
                status.joinToString(" · "),
                "Написать",
                !opening.value,
                OpenFriendChat(f, scope, opening, openError, vm, onOpenDm),
            )
        }
        ErrorText(openError.value)

        DmListSection(dms.value, onOpenDm)
    }
}

@Composable
private fun PersonRow(name: String, info: String?, action: String, enabled: Boolean = true, onClick: () -> Unit) {
    // The weighted column takes the free width, which pushes the action button to the row's end.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(name, fontWeight = FontWeight.SemiBold)
            info?.let { Text(it, style = MaterialTheme.typography.labelMedium) }
        }
        Button(onClick = onClick, enabled = enabled) { Text(action) }
    }
}

@Composable
private fun ErrorText(error: String?) {
    // Renders nothing for null, so clearing the state removes the message.
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

/** Loads friends with pending requests, and the dialogues; a failed request keeps the old list. */
internal fun reload(
    scope: CoroutineScope,
    vm: ZViewModel,
    friends: MutableState<List<FriendDto>>,
    pending: MutableState<List<PendingFriendDto>>,
    dms: MutableState<List<DmPeerDto>>,
) {
    // Friends and pending requests come from one response, so they always change together; the
    // dialogue request runs after it in the same coroutine.
    scope.launch {
        apiCatching { vm.api.friends() }.getOrNull()?.let {
            friends.value = it.friends
            pending.value = it.pending
        }
        apiCatching { vm.api.listDms() }.getOrNull()?.let { dms.value = it }
    }
}

/** Opens (or creates) the dialogue with [username] and passes its channel to [onOpenDm]. */
internal fun openChat(
    scope: CoroutineScope,
    opening: MutableState<Boolean>,
    error: MutableState<String?>,
    vm: ZViewModel,
    onOpenDm: (String, String) -> Unit,
    username: String,
) {
    // Set before the coroutine starts so the buttons disable on this very click; the old error is
    // cleared too.
    opening.value = true
    error.value = null
    scope.launch {
        // A thrown exception becomes a response carrying only the network message, so both kinds
        // of failure go through the same check below.
        val r = apiCatching { vm.api.openDm(username) }.getOrElse { OpenDmResponse(error = NO_NETWORK) }
        // Reset before navigating, so the buttons are enabled again whether or not the chat opens.
        opening.value = false
        val channelId = r.channelId
        // Navigation needs both no error and a channel id; otherwise the server's error, which may
        // be null, is stored.
        if (r.error == null && channelId != null) onOpenDm(channelId, username) else error.value = r.error
    }
}

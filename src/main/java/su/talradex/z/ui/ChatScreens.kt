/*
 * Shows a one-to-one chat and the list of dialogs with Jetpack Compose. DmChatScreen keeps the
 * message list, draft, error text and sending flag as remembered state and passes those
 * MutableState holders to collectChannel and sendMessage, which run in the screen's coroutine
 * scope and write results back into them. Messages arrive three ways: the history load, the live
 * stream and the send response. addMessage drops ids already in the list, so a sent message that
 * also comes back over the stream shows once. DmListSection only reports a tap through onOpen,
 * with the channel id and the name it shows.
 */
package su.talradex.z.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import su.talradex.z.data.ChatMessageDto
import su.talradex.z.data.DmPeerDto
import su.talradex.z.data.SendMessageResponse

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DmChatScreen(
    vm: ZViewModel,
    channelId: String,
    peerName: String,
    myUserId: String?,
    onBack: () -> Unit,
) {
    // These holders survive recomposition and are created again only when the screen re-enters
    // composition; the effects below refill them for the current channel.
    val messages = remember { mutableStateOf<List<ChatMessageDto>>(emptyList()) }
    val draft = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Appends a message unless one with the same id is already in the list.
    fun mergeMessage(msg: ChatMessageDto) {
        if (messages.value.any { it.id == msg.id }) return
        messages.value = messages.value + msg
    }

    LaunchedEffect(channelId) {
        // The loaded history replaces the whole list instead of merging into it. On a failure, the
        // list becomes empty and the error line shows the connection message.
        messages.value = apiCatching { vm.api.channelMessages(channelId) }.getOrElse { error.value = "Нет связи с сервером"; emptyList() }
        // Jumps straight to the last item, without animation, so the chat opens at the newest
        // message.
        if (messages.value.isNotEmpty()) listState.scrollToItem(messages.value.lastIndex)
    }
    // Collection starts when the screen enters composition and again for each new channelId.
    // onDispose cancels the job, so the old channel's stream stops feeding this list.
    DisposableEffect(channelId) {
        val job = scope.launch { collectChannel(vm, channelId, messages) }
        onDispose { job.cancel() }
    }
    // Keyed on the list size, so only a change in count scrolls. For example, growing from 5 to 6
    // messages animates to index 5; a replacement with the same count does not scroll.
    LaunchedEffect(messages.value.size) {
        if (messages.value.isNotEmpty()) listState.animateScrollToItem(messages.value.lastIndex)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { DmTopBarTitle(peerName, MaterialTheme.colorScheme.onBackground) },
                navigationIcon = { DmTopBarNavIcon(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    navigationIconContentColor = MaterialTheme.colorScheme.onBackground,
                    titleContentColor = MaterialTheme.colorScheme.onBackground,
                ),
            )
        },
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The message id is the item key. Keys must be unique within the list, and
                // addMessage keeps them unique for every message appended after the load.
                items(messages.value, key = { it.id }) { msg ->
                    DmChatBubble(msg, myUserId)
                }
            }
            // The error text stays visible until the next send attempt clears it.
            error.value?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp))
            }
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = draft.value,
                    onValueChange = { draft.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { ChatInputPlaceholder() },
                    singleLine = false,
                    maxLines = 4,
                )
                // Sends the trimmed text, while the draft keeps what was typed. Setting sending to
                // true before the launch disables the button, so a second tap can't send the same
                // text twice until sendMessage resets the flag.
                IconButton(
                    onClick = {
                        val content = draft.value.trim()
                        if (content.isEmpty()) return@IconButton
                        sending.value = true
                        error.value = null
                        scope.launch { sendMessage(vm, channelId, content, sending, draft, messages, error) }
                    },
                    enabled = !sending.value && draft.value.isNotBlank(),
                ) {
                    ChatSendIcon()
                }
            }
        }
    }
}

@Composable
fun DmListSection(
    dms: List<DmPeerDto>,
    onOpen: (channelId: String, peerName: String) -> Unit,
) {
    // With no dialogs, nothing is drawn at all, not even the header.
    if (dms.isEmpty()) return
    Spacer(Modifier.height(16.dp))
    Text("Диалоги · ${dms.size}", fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (dm in dms) {
            val peer = dm.other
            val label = peer?.username ?: "—"
            // Picks the first that applies: a non-blank playing title as "Играет в …", then the
            // presence status, then "Чат". For example, playingTitle "" and presenceStatus null
            // give "Чат".
            val status =
                peer?.playingTitle?.takeIf { it.isNotBlank() }?.let { "Играет в $it" }
                    ?: dm.other?.presenceStatus
                    ?: "Чат"
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .clickable { onOpen(dm.channelId, label) }
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column {
                    Text(label, fontWeight = FontWeight.SemiBold)
                    Text(
                        status,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

// Same rule as mergeMessage in DmChatScreen: an id already in the list is never added again.
// Callers run it on the main thread, so the check and the append of two sources can't interleave.
private fun addMessage(messages: MutableState<List<ChatMessageDto>>, msg: ChatMessageDto) {
    if (messages.value.none { it.id == msg.id }) messages.value = messages.value + msg
}

/** Adds the messages pushed over the channel's stream; events without a message are skipped. */
internal suspend fun collectChannel(vm: ZViewModel, channelId: String, messages: MutableState<List<ChatMessageDto>>) {
    vm.api.chatStream(channelId).collect { ev -> ev.message?.let { addMessage(messages, it) } }
}

internal suspend fun sendMessage(
    vm: ZViewModel,
    channelId: String,
    content: String,
    sending: MutableState<Boolean>,
    draft: MutableState<String>,
    messages: MutableState<List<ChatMessageDto>>,
    error: MutableState<String?>,
) {
    // A failed call becomes a response that carries only the connection error. Transport failures
    // and server-reported errors then take the same branch below.
    val r = apiCatching { vm.api.sendMessage(channelId, content) }.getOrElse { SendMessageResponse(error = "Нет связи с сервером") }
    val msg = r.message
    // Success needs both no error and a message. On success the draft is cleared; on failure the
    // draft is kept so the user can retry. A response with neither an error nor a message sets
    // error to null, so no text is shown.
    if (r.error == null && msg != null) {
        addMessage(messages, msg)
        draft.value = ""
    } else {
        error.value = r.error
    }
    // Runs after either branch and re-enables the send button.
    sending.value = false
}

@Composable
fun DmTopBarTitle(name: String, color: Color) {
    // An empty name comes from a notification link that carries only the channel.
    Text(name.ifEmpty { "Чат" }, color = color, fontWeight = FontWeight.SemiBold)
}

@Composable
fun DmTopBarNavIcon(onBack: () -> Unit) {
    // The content description gives screen readers a label for the icon-only back button.
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
}

/** The user's own messages sit on the right in the primary colour, the peer's on the left. */
@Composable
fun DmChatBubble(msg: ChatMessageDto, myUserId: String?) {
    // When myUserId is null, no message counts as mine, so every bubble sits on the left.
    val mine = myUserId != null && msg.user?.id == myUserId
    val colors = MaterialTheme.colorScheme
    // The full-width Box lets the bubble align to either edge while the Text itself wraps its
    // content.
    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Text(
            msg.body,
            color = if (mine) colors.onPrimary else colors.onSurface,
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(if (mine) colors.primary else colors.surface)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}

@Composable
fun ChatInputPlaceholder() {
    Text("Сообщение")
}

@Composable
fun ChatSendIcon() {
    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Отправить")
}

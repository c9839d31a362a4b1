/*
 * Shows the notification list loaded once from the server, with a back button, a "read all" action
 * and clickable rows. The list is one remembered state of DTOs. markAllNotificationsRead and
 * openNotification replace it with copies whose read flag is set, and they do so only after the
 * server reports success, so the list never shows an item as read that the server refused. Load
 * and mark-all failures surface as one error line above the list. Opening an item marks it read
 * from the view model's scope, because the navigation it triggers leaves this screen.
 */
package su.talradex.z.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import su.talradex.z.data.AppNotificationDto

/** «Уведомления»: the list, "read all", and a tap that marks an item read and opens its link. */
@Composable
fun NotificationsScreen(vm: ZViewModel, onBack: () -> Unit, onOpenHref: (String) -> Unit) {
    // Always replaced as a whole list, so Compose sees every change.
    val items = remember { mutableStateOf<List<AppNotificationDto>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(Unit) {
        // On failure the list stays empty and only the error line shows.
        apiCatching { vm.api.notifications() }
            .onSuccess { items.value = it.items }
            .onFailure { error.value = "Не удалось загрузить уведомления" }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
            }
            Text("Уведомления", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // Runs in the screen's scope, so leaving the screen cancels the request.
            TextButton(onClick = { scope.launch { markAllNotificationsRead(vm, items, error) } }) {
                Text("Прочитать все")
            }
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Ids act as LazyColumn keys, and LazyColumn rejects duplicate keys, so they must be
            // unique within the list.
            items(items.value, key = { it.id }) { n ->
                NotificationRow(n) { openNotification(vm, n, items, onOpenHref) }
            }
        }
    }
}

@Composable
private fun NotificationRow(n: AppNotificationDto, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // Unread rows get the secondary container background, a bold title and the «новое» label. Read
    // rows use the plain surface.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (n.read) colors.surface else colors.secondaryContainer)
            .clickable(onClick = onClick)
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                n.title,
                fontWeight = if (n.read) FontWeight.Normal else FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            if (!n.read) Text("новое", style = MaterialTheme.typography.labelMedium, color = colors.primary)
        }
        // A blank body leaves no empty line.
        if (n.body.isNotBlank()) Text(n.body)
        // ISO time "2025-03-04T10:15:00Z" is shown as "2025-03-04 10:15".
        Text(
            n.createdAt.take(16).replace('T', ' '),
            style = MaterialTheme.typography.labelMedium,
            color = colors.onSurfaceVariant,
        )
    }
}

/**
 * Any exception counts as a false answer. On success every local item is flipped to read without a
 * new fetch, and a former error is cleared.
 */
internal suspend fun markAllNotificationsRead(
    vm: ZViewModel,
    items: MutableState<List<AppNotificationDto>>,
    error: MutableState<String?>,
) {
    if (apiCatching { vm.api.markNotifications(markAllRead = true) }.getOrDefault(false)) {
        error.value = null
        items.value = items.value.map { it.copy(read = true) }
    } else {
        error.value = "Не удалось отметить уведомления"
    }
}

/**
 * The link opens at once, without waiting for the mark request. The item turns read locally only
 * if the server returns true, and a failure changes nothing and shows nothing.
 */
internal fun openNotification(
    vm: ZViewModel,
    n: AppNotificationDto,
    items: MutableState<List<AppNotificationDto>>,
    onOpenHref: (String) -> Unit,
) {
    // Sent from the view model's scope: opening the link leaves this screen and cancels its scope.
    vm.viewModelScope.launch {
        if (apiCatching { vm.api.markNotifications(id = n.id) }.getOrDefault(false)) {
            items.value = items.value.map { if (it.id == n.id) it.copy(read = true) else it }
        }
    }
    // With no link the tap only marks the item read, and the screen stays.
    n.href?.let(onOpenHref)
}

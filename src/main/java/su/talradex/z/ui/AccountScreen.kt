/*
 * Renders the account page from remembered Compose state and drives its actions from there. On
 * first composition one effect starts reload, which fills the summary, wallet history and language
 * in its own coroutine, while the effect itself checks for a newer app build. Button handlers
 * launch coroutines in the composition's scope that call helpers such as redeemCode, saveLanguage
 * and downloadUpdate, passing the same state holders so results show on the next recomposition.
 * Storage figures come straight from StorageCleanup and are re-read after each cleanup.
 */
package su.talradex.z.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import su.talradex.z.BuildConfig
import su.talradex.z.data.AccountSummaryDto
import su.talradex.z.data.AndroidLatestResponse
import su.talradex.z.data.WalletTxDto

/** Account: summary and wallet history, redeem a code, language, app update, storage. */
@Composable
fun AccountScreen(vm: ZViewModel, onLogout: () -> Unit, onEditProfile: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val account = remember { mutableStateOf<AccountSummaryDto?>(null) }
    val txs = remember { mutableStateOf(emptyList<WalletTxDto>()) }
    val language = remember { mutableStateOf("ru") }
    val code = remember { mutableStateOf("") }
    val redeemMsg = remember { mutableStateOf("") }
    val langMsg = remember { mutableStateOf("") }
    // Stays null until the update check ends, which shows the checking text; after the check it is
    // never null.
    val latest = remember { mutableStateOf<AndroidLatestResponse?>(null) }
    // Download progress as a fraction, plus byte counts; downloadUpdate receives these and they
    // are shown under the update button.
    val progress = remember { mutableFloatStateOf(0f) }
    val readBytes = remember { mutableStateOf(0L) }
    val totalBytes = remember { mutableStateOf(0L) }
    val updateMsg = remember { mutableStateOf<String?>(null) }
    // Set before a download starts and passed to downloadUpdate; while it is true the download
    // button is disabled.
    val busy = remember { mutableStateOf(false) }
    // Measured once on first composition and re-measured only after a cleanup button is pressed.
    val used = remember { mutableStateOf(StorageCleanup.bytesUsed(ctx)) }
    val storageMsg = remember { mutableStateOf("") }
    val title = MaterialTheme.typography.titleMedium

    // Runs once per entry into composition; reload only launches its own coroutine and returns, so
    // the update check here runs alongside it.
    LaunchedEffect(Unit) {
        reload(scope, vm, account, txs, language)
        // A failed check counts as no newer version.
        latest.value = apiCatching { vm.api.androidLatest() }.getOrNull() ?: AndroidLatestResponse()
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val a = account.value
        // Null until the account request succeeds; a failed request leaves the loading text in
        // place.
        if (a == null) {
            Text("Загрузка…")
        } else {
            Text(a.username, style = MaterialTheme.typography.headlineSmall)
            a.email?.let { Text(it) }
            Text("Баланс: ${a.balance} ₽")
        }

        Text("Операции", style = title)
        if (txs.value.isEmpty()) Text("Операций пока нет")
        for (t in txs.value) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only positive amounts get an explicit plus: 150 shows as "+150 ₽", -40 as "-40
                // ₽" and 0 as "0 ₽".
                Text(if (t.amount > 0) "+${t.amount} ₽" else "${t.amount} ₽")
                // A note wins over the kind; with neither, the middle column is empty.
                Text(t.note ?: t.kind.orEmpty(), Modifier.weight(1f))
                // Keeps the text before the first 'T', the date part of an ISO-8601 timestamp;
                // without a 'T' the whole string is shown.
                Text(t.createdAt.substringBefore('T'))
            }
        }

        Text("Код активации", style = title)
        OutlinedTextField(
            value = code.value,
            onValueChange = { code.value = it },
            label = { Text("Код") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // redeemCode gets the state holders and the scope; any exception it throws becomes the
        // network message.
        Button(onClick = {
            scope.launch {
                apiCatching { redeemCode(vm, code, redeemMsg, scope, account, txs, language) }
                    .onFailure { redeemMsg.value = "Нет связи с сервером" }
            }
        }) { Text("Активировать") }
        if (redeemMsg.value.isNotEmpty()) Text(redeemMsg.value)

        Text("Язык", style = title)
        for ((id, label) in listOf("ru" to "Русский", "en" to "English")) {
            // The whole row is the selectable target with a radio role, so the RadioButton itself
            // takes no clicks.
            Row(
                Modifier.fillMaxWidth().selectable(
                    selected = language.value == id,
                    role = Role.RadioButton,
                    onClick = {
                        language.value = id
                        scope.launch {
                            // The choice shows at once, before saveLanguage finishes; a failure
                            // shows the message but leaves the new choice selected.
                            apiCatching { saveLanguage(vm, id, langMsg) }
                                .onFailure { langMsg.value = "Нет связи с сервером" }
                        }
                    },
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = language.value == id, onClick = null)
                Text(label, Modifier.padding(start = 8.dp))
            }
        }
        if (langMsg.value.isNotEmpty()) Text(langMsg.value)

        Text("Обновление приложения", style = title)
        val l = latest.value
        if (l == null) {
            Text("Проверка обновлений…")
        } else if (l.versionCode > BuildConfig.VERSION_CODE) {
            Text("Доступна версия ${l.version}")
            Button(
                onClick = {
                    busy.value = true
                    updateMsg.value = null
                    scope.launch { downloadUpdate(ctx, vm, l, progress, readBytes, totalBytes, updateMsg, busy) }
                },
                enabled = !busy.value,
            ) { Text("Скачать обновление") }
            // The bar stays visible after a download once any bytes were read, not only while
            // busy.
            if (busy.value || readBytes.value > 0L) {
                LinearProgressIndicator(progress = { progress.floatValue }, modifier = Modifier.fillMaxWidth())
                Text("${StorageCleanup.formatBytes(readBytes.value)} из ${StorageCleanup.formatBytes(totalBytes.value)}")
            }
            updateMsg.value?.let { Text(it) }
        } else {
            Text("Установлена последняя версия")
        }

        Text("Хранилище", style = title)
        Text("Занято: ${StorageCleanup.formatBytes(used.value)}")
        // Each cleanup reports how many files it removed, then re-measures usage so the figure
        // above updates.
        OutlinedButton(onClick = {
            storageMsg.value = "Удалено файлов: ${StorageCleanup.trimDownloads(ctx)}"
            used.value = StorageCleanup.bytesUsed(ctx)
        }) { Text("Удалить установленные APK") }
        OutlinedButton(onClick = {
            storageMsg.value = "Удалено файлов: ${StorageCleanup.clearAllDownloads(ctx)}"
            used.value = StorageCleanup.bytesUsed(ctx)
        }) { Text("Очистить загрузки") }
        if (storageMsg.value.isNotEmpty()) Text(storageMsg.value)

        OutlinedButton(onClick = onEditProfile) { Text("Редактировать профиль") }
        Button(onClick = onLogout) { Text("Выйти") }
    }
}

/** Loads the account summary, wallet history and the client language. */
internal fun reload(
    scope: CoroutineScope,
    vm: ZViewModel,
    account: MutableState<AccountSummaryDto?>,
    txs: MutableState<List<WalletTxDto>>,
    language: MutableState<String>,
) {
    // Both requests run one after another in one coroutine; a failed account request keeps the
    // previous summary and list, and the language is replaced only when the server returns one, so
    // "ru" stays otherwise.
    scope.launch {
        apiCatching { vm.api.account() }.getOrNull()?.let {
            account.value = it.account
            txs.value = it.transactions
        }
        apiCatching { vm.api.getThemeFull() }.getOrNull()?.client?.language?.let { language.value = it }
    }
}

/*
 * Shows one game's page and switches between buying and owned-game actions on the owned flag. An
 * effect keyed on the slug loads the game, then the library to decide ownership; buyGame can later
 * flip owned to true. Owned actions pick the newest Android build, compare it with the version
 * ApkInstaller recorded as installed, and offer a download or an update. Play is offered only when
 * the remembered package has a launch intent, and errors from every action land in the shared msg
 * line at the bottom.
 */
package su.talradex.z.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import su.talradex.z.data.GameDto

/** A game's page: details, then buy, or download/update and play. */
@Composable
fun GameScreen(vm: ZViewModel, slug: String, onClose: () -> Unit) {
    val game = remember { mutableStateOf<GameDto?>(null) }
    val loaded = remember { mutableStateOf(false) }
    val owned = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf<String?>(null) }

    // Reruns when the slug changes; both requests share one apiCatching, so a library failure
    // after the game loaded still shows the network message and owned stays false.
    LaunchedEffect(slug) {
        apiCatching {
            game.value = vm.api.gameBySlug(slug)
            owned.value = vm.api.library().any { it.id == game.value?.id }
        }.onFailure { msg.value = "Нет связи с сервером" }
        // Set after success or failure, so the not-found text can only appear once loading has
        // ended.
        loaded.value = true
    }

    val g = game.value
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
            g?.let { Text(it.title, style = MaterialTheme.typography.titleLarge) }
        }
        if (g == null) {
            // No game and no error means loading finished without a network failure yet no game
            // came back; before that nothing is shown.
            if (loaded.value && msg.value == null) Text("Игра не найдена")
        } else {
            AsyncImage(
                model = g.coverUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth().height(200.dp),
                contentScale = ContentScale.Crop,
            )
            Text(g.description)
            Text("Цена: ${g.priceZc} ₽")
            g.systemReqs?.takeIf { it.isNotBlank() }?.let { Text("Системные требования: $it") }
            // owned is the only switch here: when buyGame sets it true this turns into the owned
            // actions without a reload.
            if (owned.value) OwnedGameActions(vm, g, msg) else BuyButton(vm, g, msg, owned)
        }
        msg.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

@Composable
private fun BuyButton(vm: ZViewModel, g: GameDto, msg: MutableState<String?>, owned: MutableState<Boolean>) {
    val scope = rememberCoroutineScope()
    Button(onClick = { scope.launch { buyGame(vm, g, msg, owned) } }) { Text("Купить") }
}

@Composable
private fun OwnedGameActions(vm: ZViewModel, g: GameDto, msg: MutableState<String?>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val progress = remember { mutableStateOf<Float?>(null) }
    // Keyed on the game object; the highest Android version by UpdateChecker.compareSemver wins,
    // and null means no version is for Android.
    val version = remember(g) {
        g.versions.filter { it.platform == "android" }
            .maxWithOrNull { a, b -> UpdateChecker.compareSemver(a.version, b.version) }
    }
    // Read once when the page opens.
    val pkg = remember(g.slug) { ApkInstaller.rememberedPackage(ctx, g.slug) }
    val installed = remember(g.slug) { ApkInstaller.installedGameVersion(ctx, g.slug, pkg) }
    val launch = remember(g.slug) { pkg?.let { ctx.packageManager.getLaunchIntentForPackage(it) } }

    Text("В библиотеке")
    when {
        version == null -> Text("Нет версии для Android")
        // The button is disabled while progress is non-null, that is, during a download; its label
        // depends on whether an installed version was recorded.
        ApkInstaller.needsUpdate(version.version, installed) -> Button(
            onClick = { scope.launch { downloadGame(ctx, vm, g.slug, version, progress, msg) } },
            enabled = progress.value == null,
        ) { Text(if (installed.isNullOrBlank()) "Скачать" else "Обновить") }
        else -> Text("Установлена последняя версия")
    }
    // Null progress hides the bar, so it shows only while downloadGame runs.
    progress.value?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth()) }
    // Without a remembered package or a launch intent for it, only the not-installed text is
    // shown.
    if (launch != null) {
        Button(onClick = { scope.launch { playGame(ctx, vm, g.slug, launch, msg) } }) { Text("Играть") }
    } else {
        Text("Игра не установлена")
    }
}

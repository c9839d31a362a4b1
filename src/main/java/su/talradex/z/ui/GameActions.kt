/*
 * Suspending helpers behind the game page's buttons, each reporting into the caller's state
 * holders instead of returning a value. buyGame and downloadGame turn failures into message text.
 * downloadGame gets a download ticket, fetches the APK into the download folder, records its
 * package and version through ApkInstaller and asks for installation. playGame fetches a launcher
 * session and hands it to the game's launch intent as a readable file URI.
 */
package su.talradex.z.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.serialization.encodeToString
import su.talradex.z.data.GameDto
import su.talradex.z.data.LauncherSessionResponse
import su.talradex.z.data.TicketResponse
import su.talradex.z.data.VersionDto

internal suspend fun buyGame(vm: ZViewModel, game: GameDto, msg: MutableState<String?>, owned: MutableState<Boolean>) {
    // buy() gives the server's error text, or null once the game is bought.
    msg.value = apiCatching { vm.api.buy(game.id) }.getOrElse { "Нет связи с сервером" }
    // A successful purchase flips owned, which switches the page to the owned-game actions.
    if (msg.value == null) owned.value = true
}

internal suspend fun downloadGame(
    ctx: Context,
    vm: ZViewModel,
    slug: String,
    version: VersionDto,
    progress: MutableState<Float?>,
    msg: MutableState<String?>,
) {
    msg.value = null
    // Zero before the request, so the download button disables at once; both the early return and
    // the end set it back to null.
    progress.value = 0f
    val t = apiCatching { vm.api.ticket(version.id) }.getOrElse { TicketResponse(error = "Нет связи с сервером") }
    val url = t.downloadUrl
    if (t.error != null || url == null) {
        msg.value = t.error ?: "Нет ссылки на файл"
        progress.value = null
        return
    }
    val dest = File(StorageCleanup.downloadDir(ctx), version.fileName)
    vm.api.downloadToFile(url, dest, { progress.value = it }, knownTotalBytes = version.fileSize)
        .onSuccess { apk ->
            // The package name lets the page find the installed game later; a file that isn't
            // a readable APK gives none.
            ctx.packageManager.getPackageArchiveInfo(apk.absolutePath, 0)?.packageName
                ?.let { ApkInstaller.rememberPackage(ctx, slug, it) }
            ApkInstaller.rememberInstalledVersion(ctx, slug, version.version)
            ApkInstaller.promptInstall(ctx, apk)
        }
        .onFailure { msg.value = it.message ?: "Ошибка загрузки" }
    progress.value = null
}

internal suspend fun playGame(ctx: Context, vm: ZViewModel, slug: String, launch: Intent, msg: MutableState<String?>) {
    val r = apiCatching { vm.api.launcherSession(slug) }
        .getOrElse { LauncherSessionResponse(error = "Нет связи с сервером") }
    r.error?.let {
        msg.value = it
        return
    }
    msg.value = null
    // The game reads the SSO session from this file through a content URI.
    val file = File(ctx.cacheDir, "z-auth-handoff/$slug.json")
    file.parentFile?.mkdirs()
    file.writeText(vm.api.json.encodeToString(r))
    // The authority is the package name plus ".files", which has to match a FileProvider declared
    // for the app.
    val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", file)
    // Intent(launch) copies the remembered launch intent, so the added data and flags leave it
    // unchanged; the flag lets the game read this one URI.
    ctx.startActivity(Intent(launch).setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
}

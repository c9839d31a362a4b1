/*
 * Compares dotted version strings and fetches an update APK. downloadAndPrompt reports a missing
 * URL or download folder as a failed Result instead of throwing. It then saves the file under the
 * server's name, or a name built from the version, and opens the system installer on the saved
 * file.
 */
package su.talradex.z.ui

import android.content.Context
import java.io.File
import su.talradex.z.data.AndroidLatestResponse
import su.talradex.z.data.ZApi

object UpdateChecker {
    /** Compares dotted versions: missing or non-numeric parts count as 0, a "-suffix" is dropped. */
    fun compareSemver(a: String, b: String): Int {
        // Examples: "0.3.7-debug" gives [0, 3, 7], and "1.x" gives [1, 0].
        fun parts(v: String) = v.trim().substringBefore("-").split('.').map { it.toIntOrNull() ?: 0 }
        val x = parts(a)
        val y = parts(b)
        // The shorter list is padded with zeros. "1.2" equals "1.2.0", and "1.10" beats "1.9.9"
        // because 10 > 9.
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    /** Downloads the update APK into the download folder, then opens the system installer. */
    suspend fun downloadAndPrompt(
        context: Context,
        api: ZApi,
        response: AndroidLatestResponse,
        onProgress: (Float) -> Unit,
        onBytes: (Long, Long) -> Unit,
    ): Result<File> {
        val url = response.url ?: return Result.failure(IllegalStateException("Нет ссылки на обновление"))
        val dir = StorageCleanup.downloadDir(context)
            ?: return Result.failure(IllegalStateException("Папка загрузок недоступна"))
        // A blank or missing name becomes, for version 0.4.0, "Z-android-0.4.0.apk".
        val name = response.fileName?.takeIf { it.isNotBlank() } ?: "Z-android-${response.version}.apk"
        // If the installer prompt throws, the Result is a failure even though the file is already
        // on disk.
        return api.downloadToFile(url, File(dir, name), onProgress, response.sizeBytes, onBytes)
            .mapCatching { ApkInstaller.promptInstall(context, it); it }
    }
}

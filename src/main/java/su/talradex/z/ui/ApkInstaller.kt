/*
 * Hands a downloaded APK to the system package installer through a FileProvider content URI, after
 * recording the file as pending install in a preferences file keyed by its absolute path.
 * sweepInstalledApks later gathers the pending paths plus every .apk in the download folder. It
 * drops entries whose file is gone and deletes APKs whose version is already installed or older,
 * as decided by shouldDeleteApk. Two more preference files map a game slug to its package name and
 * to a remembered installed version, which installedGameVersion and needsUpdate use to decide
 * whether a remote release is newer.
 */
package su.talradex.z.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import su.talradex.z.BuildConfig
import java.io.File

/** Запуск системного диалога установки скачанного .apk (package installer). */
object ApkInstaller {
    fun promptInstall(context: Context, apk: File) {
        // Marking comes before the URI and intent are built, so the file is recorded as pending
        // even if getUriForFile or startActivity throws.
        markPending(context, apk)
        // The authority must match a provider declared as packageName + ".files", and the file
        // must sit under a path that provider exposes, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".files",
            apk,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI, and NEW_TASK is needed when
            // context is not an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        context.startActivity(intent)
    }

    fun markPending(context: Context, apk: File) {
        // Prompting the same file again overwrites its timestamp; shown code only checks that the
        // key exists.
        context.getSharedPreferences(PREFS_PENDING, Context.MODE_PRIVATE)
            .edit()
            .putString(apk.absolutePath, System.currentTimeMillis().toString())
            .apply()
    }

    /**
     * Удаляет уже установленные/устаревшие APK (ожидающие установки и лежащие в папке загрузок):
     * - Z: если установленная версия >= версии в apk;
     * - игры: если packageName установлен и installed >= version в apk.
     * Возвращает число удалённых файлов.
     */
    fun sweepInstalledApks(context: Context): Int {
        var deleted = 0
        val prefs = context.getSharedPreferences(PREFS_PENDING, Context.MODE_PRIVATE)
        // A set, so a pending file that also lies in the download folder is checked once.
        val candidates = mutableSetOf<String>()
        candidates.addAll(prefs.all.keys)
        StorageCleanup.downloadDir(context)?.listFiles()?.filter {
            it.isFile && it.name.endsWith(".apk", ignoreCase = true)
        }?.forEach { candidates.add(it.absolutePath) }

        val editor = prefs.edit()
        for (path in candidates) {
            val apk = File(path)
            // Pending entries whose file has vanished are dropped and not counted as deleted.
            if (!apk.isFile) {
                editor.remove(path)
                continue
            }
            if (shouldDeleteApk(context, apk)) {
                // The preference entry is removed even when delete fails, so such a file is then
                // judged only as a plain download.
                if (apk.delete()) deleted++
                editor.remove(path)
            }
        }
        // All removals are written together by one apply.
        editor.apply()
        return deleted
    }

    private fun shouldDeleteApk(context: Context, apk: File): Boolean {
        val pm = context.packageManager
        val info = pm.getPackageArchiveInfo(apk.absolutePath, 0)
        // An unparseable archive gives null info, so apkVer is empty and pkg is null.
        val apkVer = info?.versionName?.trim().orEmpty()
        val pkg = info?.packageName

        // Обновление Z
        if (apk.name.startsWith("Z-android-", ignoreCase = true) || pkg == "su.talradex.z") {
            if (apkVer.isBlank()) {
                // Версия не прочиталась: удаляем, если файл не отмечен как ожидающий установки.
                return !prefsHadPending(context, apk)
            }
            // A suffix is stripped, e.g. "1.4.0-beta" becomes "1.4.0"; an APK with "1.4.0" then
            // compares >= 0 and is deleted, while "1.5.0" is kept.
            val installed = BuildConfig.VERSION_NAME.substringBefore("-")
            return UpdateChecker.compareSemver(installed, apkVer) >= 0
        }

        // A non-Z APK without a readable package name is always kept.
        if (pkg.isNullOrBlank()) return false
        // A package that is not installed throws, which becomes null, so its APK is kept.
        val installedPi = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0L))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(pkg, 0)
            }
        } catch (e: Throwable) {
            null
        } ?: return false

        val installedVer = installedPi.versionName?.trim().orEmpty()
        // This is the reverse of the Z case: with an unreadable version, an installed game's APK
        // is deleted only if it is marked pending.
        if (apkVer.isBlank()) {
            return prefsHadPending(context, apk)
        }
        return UpdateChecker.compareSemver(installedVer, apkVer) >= 0
    }

    private fun prefsHadPending(context: Context, apk: File): Boolean =
        context.getSharedPreferences(PREFS_PENDING, Context.MODE_PRIVATE)
            .contains(apk.absolutePath)

    fun rememberPackage(context: Context, slug: String, packageName: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(slug, packageName).apply()
    }

    fun rememberedPackage(context: Context, slug: String): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(slug, null)

    fun rememberInstalledVersion(context: Context, slug: String, version: String) {
        context.getSharedPreferences(PREFS_VER, Context.MODE_PRIVATE)
            .edit().putString(slug, version).apply()
    }

    fun rememberedInstalledVersion(context: Context, slug: String): String? =
        context.getSharedPreferences(PREFS_VER, Context.MODE_PRIVATE).getString(slug, null)

    /** Установленная версия игры: по packageName, иначе последняя после нашей загрузки. */
    fun installedGameVersion(context: Context, slug: String, packageName: String?): String? {
        if (!packageName.isNullOrBlank()) {
            try {
                val pm = context.packageManager
                val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0L))
                } else {
                    @Suppress("DEPRECATION")
                    pm.getPackageInfo(packageName, 0)
                }
                val v = pi.versionName?.trim().orEmpty()
                if (v.isNotBlank()) return v
            } catch (e: Throwable) {
            }
        }
        return rememberedInstalledVersion(context, slug)
    }

    /**
     * With no known installed version an update is always needed; otherwise only a strictly newer
     * remote counts, so equal versions give false.
     */
    fun needsUpdate(remoteVersion: String, installedVersion: String?): Boolean =
        when {
            installedVersion.isNullOrBlank() -> true
            else -> UpdateChecker.compareSemver(remoteVersion, installedVersion) > 0
        }

    /**
     * These are preference file names, and renaming them leaves earlier stored data unread.
     */
    private const val PREFS = "z_apk_packages"
    private const val PREFS_VER = "z_apk_versions"
    private const val PREFS_PENDING = "z_apk_pending"
}

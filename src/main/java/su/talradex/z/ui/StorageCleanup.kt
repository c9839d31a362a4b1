package su.talradex.z.ui

import android.content.Context
import android.os.Environment
import java.io.File

/**
 * Storage usage and cleanup for the app's external download dir and its cache dir.
 */
object StorageCleanup {

  fun downloadDir(context: Context): File? = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)

  /** Total bytes used in the app's download (apk) dir + cache dir. */
  fun bytesUsed(context: Context): Long {
    var total = 0L
    // A missing download dir adds nothing to the total.
    downloadDir(context)?.walkTopDown()?.forEach { if (it.isFile) total += it.length() }
    context.cacheDir.walkTopDown().forEach { if (it.isFile) total += it.length() }
    return total
  }

  fun formatBytes(bytes: Long): String = when {
    // Thresholds are binary: 1536 bytes prints "2 KB" and 1.5 GiB prints "1.5 GB". The decimal
    // separator follows the default locale.
    bytes >= 1024L * 1024 * 1024 -> String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024))
    bytes >= 1024L * 1024        -> String.format("%.0f MB", bytes / (1024.0 * 1024))
    bytes >= 1024L               -> String.format("%.0f KB", bytes / 1024.0)
    else                         -> "$bytes B"
  }

  /**
   * Trim stale installer .apks. [keepPerSlug] = how many of the newest files to keep per name
   * prefix (the part before the first "-"); files starting with "Z-android-" are left alone.
   * With keepPerSlug <= 0 the work is handed to [ApkInstaller.sweepInstalledApks].
   * Returns the number of files deleted.
   */
  fun trimDownloads(context: Context, keepPerSlug: Int = 0): Int {
    val dir = downloadDir(context) ?: return 0
    if (!dir.isDirectory) return 0
    val files = dir.listFiles()?.filter { it.isFile && it.name.endsWith(".apk", true) } ?: return 0
    // Runs after the listing, so a missing or unlistable dir returns 0 without sweeping.
    if (keepPerSlug <= 0) return ApkInstaller.sweepInstalledApks(context)
    var freed = 0
    // A name with no "-" forms its own group, and a name starting with "-" falls back to the whole
    // name. For example, "foo-1.apk" and "foo-2.apk" share the "foo" group. Files that fail to
    // delete are not counted.
    files.filterNot { it.name.startsWith("Z-android-", true) }
      .groupBy { it.name.substringBefore("-").ifBlank { it.name } }
      .values.forEach { group ->
        group.sortedByDescending { it.lastModified() }.drop(keepPerSlug)
          .forEach { if (it.delete()) freed++ }
      }
    return freed
  }

  /** Delete every file in the download dir and in the cache's z-auth-handoff dir. */
  fun clearAllDownloads(context: Context): Int {
    val dir = downloadDir(context) ?: return 0
    var freed = 0
    // Only top-level files are removed, and subdirectories are left.
    dir.listFiles()?.forEach { if (it.isFile && it.delete()) freed++ }
    File(context.cacheDir, "z-auth-handoff").listFiles()?.forEach { if (it.delete()) freed++ }
    return freed
  }
}

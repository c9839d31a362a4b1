/*
 * Checks the version and APK file rules on Robolectric, which gives the file helpers a real
 * Context and download folder. One test covers compareSemver and ApkInstaller.needsUpdate. The
 * other builds one-byte APK files with chosen timestamps and checks which ones sweepInstalledApks
 * and trimDownloads delete.
 */
package su.talradex.z

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import su.talradex.z.ui.ApkInstaller
import su.talradex.z.ui.StorageCleanup
import su.talradex.z.ui.UpdateChecker.compareSemver

@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    @Test
    fun versionRules() {
        assertEquals(0, compareSemver("1.2", "1.2.0"))
        assertEquals(0, compareSemver("0.3.7-debug", "0.3.7"))
        assertTrue(compareSemver("1.10", "1.9.9") > 0)
        assertTrue(compareSemver("1.2.3", "1.3") < 0)
        // A null or blank second version always needs an update. Otherwise an update is needed
        // only when the first version is newer, and equal versions written differently don't
        // count.
        assertTrue(ApkInstaller.needsUpdate("1.0", null))
        assertTrue(ApkInstaller.needsUpdate("1.0", " "))
        assertTrue(ApkInstaller.needsUpdate("1.0.1", "1.0"))
        assertFalse(ApkInstaller.needsUpdate("1.0", "1.0.0"))
        assertFalse(ApkInstaller.needsUpdate("0.9", "1.0"))
    }

    @Test
    fun sweepAndTrimKeepTheRightApks() {
        val ctx = RuntimeEnvironment.getApplication()
        val dir = StorageCleanup.downloadDir(ctx)!!
        // Each file is one byte, with the given last-modified time.
        fun apk(name: String, time: Long) = File(dir, name).apply { writeText("x"); setLastModified(time) }
        // Junk files: no readable version or package.
        ApkInstaller.markPending(ctx, apk("Z-android-1.apk", 1_000))
        apk("Z-android-2.apk", 1_000)
        apk("game-1.apk", 1_000)
        // The expected result: only the unmarked app APK is deleted, while the pending one and the
        // game APK stay.
        assertEquals(1, ApkInstaller.sweepInstalledApks(ctx))
        assertEquals(setOf("Z-android-1.apk", "game-1.apk"), dir.list()!!.toSet())

        apk("game-2.apk", 3_000)
        apk("solo.apk", 1_000)
        apk("Z-android-3.apk", 2_000)
        // game-1 and game-2 share one slug, so with one kept per slug the older game-1 goes. solo
        // and the app APKs stay.
        assertEquals(1, StorageCleanup.trimDownloads(ctx, keepPerSlug = 1))
        assertEquals(setOf("Z-android-1.apk", "Z-android-3.apk", "game-2.apk", "solo.apk"), dir.list()!!.toSet())
    }
}

/*
 * Covers the library, the store and the game page: opening cards, buying after a refused purchase,
 * downloading an APK into the installer and launching an installed game with a session. Game pages
 * are routed by slug, and orbit describes one priced game with one android version. Intents the
 * app starts are read from Robolectric's shadow application, and files handed over are read back
 * through the content resolver. failOnce gives a route an error first and a success after, so each
 * test sees the error text and then a retry that works.
 */
package su.talradex.z

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import su.talradex.z.ui.ApkInstaller

@RunWith(RobolectricTestRunner::class)
class LibraryStoreGameTest {
    @get:Rule(order = 0) val api = TestApi()
    @get:Rule(order = 1) val compose = appRule()
    /**
     * A getter, so each use reads the application of the activity that the rule launched for this
     * test.
     */
    private val app get() = compose.activity.application
    private val orbit = """{"id":"g1","slug":"orbit","title":"Orbit","description":"Полёт","priceZc":100,
        "versions":[{"id":"v1","version":"1.0","platform":"android","fileName":"orbit.apk","fileSize":4}]}"""

    private fun openOwned() {
        api.json("GET /api/library", """{"games":[$orbit]}""")
        api.json("GET /api/games/slug/orbit", """{"game":$orbit}""")
        compose.click("Orbit")
        compose.await("Полёт")
    }

    /**
     * Each poll drains every started intent, because nextStartedActivity removes it from the queue
     * and generateSequence stops at null. All of them are kept, so a match that came among other
     * intents is not lost, and the first match is returned.
     */
    private fun started(match: (Intent) -> Boolean): Intent {
        val seen = mutableListOf<Intent>()
        compose.waitUntil(10_000) {
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { seen += it }
            seen.any(match)
        }
        return seen.first(match)
    }

    /**
     * Opens the intent's content URI through the resolver and reads it whole as text; a missing
     * URI or stream fails the test.
     */
    private fun read(i: Intent) = app.contentResolver.openInputStream(i.data!!)!!.use { it.reader().readText() }

    // Answers an error for the first call, then ok.
    private fun failOnce(error: String, code: Int): (Any) -> MockResponse {
        // n lives in the returned closure and counts its calls. Call 0 answers the given code and
        // error, and every later call answers the token body. That body serves both the buy route
        // and the launcher-session route.
        var n = 0
        return { if (n++ == 0) MockResponse().setResponseCode(code).setBody("""{"error":"$error"}""") else MockResponse().setBody("""{"accessToken":"sso-1"}""") }
    }

    @Test fun libraryCardsOpenTheirPages() {
        // Ghost has no page route, so its page request gets the server's 404 and the page shows
        // "not found"; its file size is above Int.MAX_VALUE.
        api.json("GET /api/library", """{"games":[{"id":"g9","slug":"ghost","title":"Ghost","versions":[{"id":"v9","version":"1","fileSize":3000000000}]},$orbit]}""")
        compose.click("Ghost")
        compose.await("Игра не найдена")
        compose.onNodeWithContentDescription("Назад").performClick()
        openOwned()
        compose.await("Цена: 100 ₽")
    }

    @Test fun storeSearchThenBuyAfterARefusal() {
        api.json("GET /api/wallet", """{"balance":50}""")
        api.json("GET /api/store?q=orb", """{"games":[$orbit]}""")
        api.json("GET /api/games/slug/orbit", """{"game":$orbit}""")
        // The first purchase is refused with 402 and the error text, and the second goes through.
        api.on("POST /api/store/buy/g1", failOnce("Недостаточно средств", 402))
        // The default library route is empty, and the wallet route answers balance 50.
        compose.await("В библиотеке пока нет игр")
        compose.await("Баланс: 50 ₽")
        compose.onNodeWithText("Поиск").performTextInput("orb")
        compose.click("Orbit")
        compose.click("Купить")
        compose.await("Недостаточно средств")
        compose.click("Купить")
        compose.await("В библиотеке")
        // Both purchase attempts reached the server.
        assertEquals(2, api.sent("POST /api/store/buy/g1").size)
    }

    @Test fun downloadOpensTheInstaller() {
        // The ticket gives a relative URL, which is fetched from the same test server.
        api.json("POST /api/versions/v1/ticket", """{"downloadUrl":"/dl/t1"}""")
        api.json("GET /dl/t1", "APK!")
        openOwned()
        compose.click("Скачать")
        val i = started { it.action == Intent.ACTION_VIEW }
        // The APK is shared through the app's own FileProvider authority, not as a file path.
        assertEquals("su.talradex.z.files", i.data!!.authority)
        assertEquals("APK!", read(i))
        // After the download, version 1.0 is recorded as installed for slug orbit.
        assertEquals("1.0", ApkInstaller.rememberedInstalledVersion(app, "orbit"))
    }

    @Test fun playHandsTheSessionToTheGame() {
        val pkg = "org.sample.orbit"
        val cn = ComponentName(pkg, "$pkg.Main")
        // Registers a package with a launcher activity, so the app can resolve and start the game.
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg } })
            addActivityIfNotPresent(cn)
            addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        // Links slug orbit to the package, so the page offers to play instead of to download.
        ApkInstaller.rememberPackage(app, "orbit", pkg)
        api.on("POST /api/auth/launcher/session", failOnce("Нет доступа", 403))
        openOwned()
        compose.click("Играть")
        compose.await("Нет доступа")
        compose.click("Играть")
        val i = started { it.component == cn }
        // The game gets read access to a content URI for a file named after the slug, holding the
        // token from the second session answer.
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(i.data!!.path!!.endsWith("/orbit.json"))
        assertTrue("sso-1" in read(i))
    }
}

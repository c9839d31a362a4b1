/*
 * UI tests of the Account tab against TestApi's mock server, through the app rule. Handlers are
 * registered per request line before the tab opens, and api.sent returns the bodies the app
 * posted. The tests cover the account summary and code redeem, saving the language, downloading an
 * update up to the installer intent, storage cleanup counts, and sign-out clearing the stored
 * tokens.
 */
package su.talradex.z

import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import su.talradex.z.ui.StorageCleanup

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Order 0 starts the mock server before the app rule launches the activity.
     */
    @get:Rule(order = 0) val api = TestApi()
    @get:Rule(order = 1) val compose = appRule()

    @Test
    fun summaryTransactionsAndRedeem() {
        // Read by the account handler on each request, so the fetch after a good redeem shows the
        // new balance.
        var balance = 100
        api.on("GET /api/account") {
            MockResponse().setBody("""{"account":{"id":"u1","username":"alina","email":"a@z.test","balance":$balance},
                "transactions":[{"id":"t1","amount":100,"note":"Пополнение","createdAt":"2024-05-01T10:00:00Z"},
                {"id":"t2","amount":-40,"kind":"purchase","createdAt":"2024-05-02T10:00:00Z"}]}""")
        }
        api.on("POST /api/wallet/redeem") {
            // Reading a clone leaves the request body itself unconsumed.
            if ("GOOD" in it.body.clone().readUtf8()) {
                balance = 150
                MockResponse().setBody("""{"ok":true,"balance":150,"amountZc":50}""")
            } else MockResponse().setResponseCode(404).setBody("""{"error":"Код не найден"}""")
        }
        // This version is expected to produce the "latest installed" text.
        api.json("GET /api/launcher/android-latest", """{"version":"0.3.7","versionCode":11}""")
        compose.click("Аккаунт")
        for (t in listOf("alina", "a@z.test", "Баланс: 100 ₽", "+100 ₽", "Пополнение", "2024-05-01",
            "-40 ₽", "purchase", "Установлена последняя версия")) compose.await(t)

        compose.onNodeWithText("Код").performTextInput("BAD")
        compose.tap("Активировать")
        compose.await("Код не найден")
        // Surrounding spaces are typed, yet the request body below holds "GOOD", so the code is
        // trimmed before sending.
        compose.onNodeWithText("Код").performTextReplacement(" GOOD ")
        compose.tap("Активировать")
        compose.await("Ок · +50 ₽")
        compose.await("Баланс: 150 ₽")
        assertEquals(listOf("""{"code":"BAD"}""", """{"code":"GOOD"}"""), api.sent("POST /api/wallet/redeem"))
    }

    @Test
    fun languageSaved() {
        api.json("GET /api/theme", """{"theme":{},"client":{"language":"en"}}""")
        api.json("PUT /api/theme", "{}")
        compose.click("Аккаунт")
        // Waits for the theme load, which selects English asynchronously.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("English").assertIsSelected() }.isSuccess }
        compose.tap("Русский")
        compose.await("Сохранено")
        compose.onNodeWithText("Русский").assertIsSelected()
        // Only the client block is sent, with no theme fields.
        assertEquals(listOf("""{"client":{"language":"ru"}}"""), api.sent("PUT /api/theme"))
    }

    @Test
    fun updateDownloadedUpToTheInstallerPrompt() {
        api.json("GET /api/launcher/android-latest",
            """{"version":"0.4.0","versionCode":12,"fileName":"Z-android-0.4.0.apk","url":"/dl/z.apk","sizeBytes":2048}""")
        // 2048 zero bytes, which the progress text shows as "2 KB из 2 KB".
        api.on("GET /dl/z.apk") { MockResponse().setBody(Buffer().write(ByteArray(2048))) }
        compose.click("Аккаунт")
        compose.await("Доступна версия 0.4.0")
        compose.tap("Скачать обновление")
        compose.await("Установи обновление")
        compose.await("2 KB из 2 KB")
        assertEquals(2048L, File(StorageCleanup.downloadDir(compose.activity), "Z-android-0.4.0.apk").length())
        // The installer prompt must be a VIEW intent with the APK MIME type and a content URI.
        val intent = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content", intent.data?.scheme)
    }

    @Test
    fun storageCleanupCountsWhatWentAway() {
        val app = RuntimeEnvironment.getApplication()
        val dir = StorageCleanup.downloadDir(app)!!
        File(dir, "Z-android-0.1.apk").writeText("x")
        File(dir, "game-1.apk").writeText("x")
        // A one-byte cache file. With the two APKs it makes the 3 B total.
        File(app.cacheDir, "z-auth-handoff").apply { mkdirs() }.resolve("t").writeText("x")
        compose.click("Аккаунт")
        compose.await("Занято: 3 B")
        compose.tap("Удалить установленные APK")
        // Only the app APK counts as installed, so one file goes.
        compose.await("Удалено файлов: 1")
        assertEquals(listOf("game-1.apk"), dir.list()!!.toList())
        compose.tap("Очистить загрузки")
        // The game APK and the cache file make two, which leaves 0 B.
        compose.await("Удалено файлов: 2")
        compose.await("Занято: 0 B")
    }

    @Test
    fun signOutBackToSignInWithTheTokensGone() {
        compose.click("Аккаунт")
        compose.tap("Выйти")
        compose.await("Войти")
        // The sign-in screen alone isn't enough; both stored tokens must also be gone.
        val session = (compose.activity.application as ZApp).session
        assertNull(session.getAccess())
        assertNull(session.getRefresh())
    }
}

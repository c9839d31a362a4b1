/*
 * Checks the profile editor and the theme editor against routed answers. The profile test reads
 * the order of requests to show that saving sends the profile patch before the presence change.
 * The theme test draws the window into a bitmap under native graphics and samples one pixel. That
 * shows an edited background colour takes effect before saving, and that an incomplete colour
 * falls back to the default.
 */
package su.talradex.z

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class ProfileThemeTest {
    @get:Rule(order = 0) val api = TestApi()
    @get:Rule(order = 1) val compose = appRule()

    @Test
    fun profileSaveSendsThePatchThenThePresence() {
        api.json("GET /api/profile", """{"user":{"id":"u1","username":"alina","displayName":"Алина","presenceStatus":"AWAY"}}""")
        api.json("PATCH /api/profile", "{}")
        api.json("POST /api/presence", "{}")
        compose.click("Аккаунт")
        compose.tap("Редактировать профиль")
        compose.await("Алина")
        compose.onNodeWithText("Имя").performTextReplacement("Лина")
        // The "Занят" choice is sent as presenceStatus BUSY.
        compose.tap("Занят")
        compose.tap("Сохранить")
        compose.await("Сохранено")
        // Keeps only PATCH, POST and PUT requests, by their first letter, in arrival order; the
        // GETs are dropped.
        val sent = api.requests.map { "${it.method} ${it.path}" }.filter { it.startsWith("P") }
        assertEquals(listOf("PATCH /api/profile", "POST /api/presence"), sent)
        assertTrue(api.sent("PATCH /api/profile")[0].contains("\"displayName\":\"Лина\""))
        assertTrue(api.sent("POST /api/presence")[0].contains("\"presenceStatus\":\"BUSY\""))
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.await("Редактировать профиль")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun themeEditShowsAtOnceAndSaveAndResetSendIt() {
        api.json("PUT /api/theme", "{}")
        compose.click("Тема")
        compose.await("#0f0d14")
        compose.onNodeWithText("Фон").performTextReplacement("#ffffff")
        // -1 is 0xffffffff, opaque white as an ARGB int.
        assertEquals(-1, background())
        compose.tap("Сохранить")
        compose.await("Сохранено в аккаунт")
        // A half-typed colour falls back to the default one.
        compose.onNodeWithText("Фон").performTextReplacement("#ff")
        // The default colour with full alpha, as ARGB.
        assertEquals(0xff0f0d14.toInt(), background())
        compose.tap("Сбросить")
        compose.await("Сброшено")
        compose.await("#0f0d14")
        val puts = api.sent("PUT /api/theme")
        // The first save sent white and the reset sent the default colour.
        assertTrue("\"content\":\"#ffffff\"" in puts[0] && "\"content\":\"#0f0d14\"" in puts[1])
    }

    /**
     * Draws the decor view into a bitmap and samples at x 2, mid height, near the left edge where
     * the background shows.
     */
    private fun background(): Int {
        compose.waitForIdle()
        val v = compose.activity.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        return b.getPixel(2, v.height / 2)
    }
}

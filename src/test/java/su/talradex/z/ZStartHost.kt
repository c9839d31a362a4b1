package su.talradex.z

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Plays the host for the README's start command (not a test: the test command doesn't run it):
 * starts MainActivity under Robolectric against z.api.base, prints what the first screen shows
 * and saves its screenshot as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZStartHost {
    @get:Rule val compose = appRule()

    @Test
    fun start() {
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Войти") or hasText("Библиотека")).fetchSemanticsNodes().isNotEmpty() }
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
        println("Z, first screen:\n" + texts.joinToString("\n") { "  $it" })
        val v = compose.activity.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        File("target/start-screen.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start-screen.png")
    }
}

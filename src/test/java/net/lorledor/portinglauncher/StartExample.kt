package net.lorledor.portinglauncher

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs MainActivity in its host (Robolectric) against the stand-ins in stubs/, prints the
 * texts on the screen and saves a picture of the window to target/start.png.
 * Run with `mvn -B test -Dtest=StartExample` (left out of the normal test run).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample : AppTest() {
    @get:Rule(order = 2) val stubs = Stubs()

    @Test
    fun start() {
        val scenario = launch()
        compose.waitUntil(15_000) { vm(scenario).screen != Screen.Boot }
        compose.waitForIdle()
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println("screen: ${it.text}") }
        scenario.onActivity { a ->
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("screen saved: target/start.png")
    }
}

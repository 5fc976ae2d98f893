package flipboard.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start (README): the launcher opens LaunchActivity against the API server stand-in; the
 * screen it ends on is printed and drawn to target/screen.png. Run with `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val screen = Screens.launch()
        println("Screen: ${screen.javaClass.name}")
        Screens.texts(screen).forEach { println("  $it") }
        Screens.savePng(screen, File("target/screen.png"))
        println("Drawn to target/screen.png")
    }
}

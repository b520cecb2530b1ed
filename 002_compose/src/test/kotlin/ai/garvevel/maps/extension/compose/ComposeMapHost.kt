package ai.garvevel.maps.extension.compose

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Shows composable content in a ComponentActivity, as an app does, and runs its main looper. */
internal class ComposeMapHost(content: @Composable () -> Unit) {
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    /**
     * Content is set on the view here, and the view is attached to the activity in init.
     */
    private val view = ComposeView(controller.get()).apply { setContent(content) }

    init {
        controller.get().setContentView(view)
        settle()
    }

    /** Runs the main looper through a few frames, so composition, effects and map callbacks finish. */
    fun settle() {
        // 10 steps of 20 ms, so 200 ms of main-looper time.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
    }

    fun close() {
        view.disposeComposition()
        controller.destroy()
        // Settles after destroying so removal and disposal callbacks finish before the test ends.
        settle()
    }
}

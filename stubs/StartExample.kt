// The start example: starts the stand-in TV box, launches MainActivity under Robolectric (the
// app's host here), runs the main looper until the box is listed, prints the screen and ends.
// Run it with the start command in README.md.
package fr.ellazo.telecommandetv.stubs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import fr.ellazo.telecommandetv.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Polls for up to 20 seconds, idling the main looper every 20 ms, because the box is found
 * asynchronously; texts() flattens the view tree and marks disabled fields and buttons.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val box = StandInTvBox(RuntimeEnvironment.getApplication()).start()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val deadline = System.currentTimeMillis() + 20_000
        while (texts(activity.window.decorView).none { it.contains(box.name) } &&
            System.currentTimeMillis() < deadline
        ) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        println("==== ${activity.title} ====")
        texts(activity.window.decorView).forEach(::println)
        controller.destroy()
        box.stop()
    }

    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is EditText -> listOf("[ ${view.text.ifEmpty { view.hint }} ]" + inactive(view))
        is Button -> listOf("[${view.text}]" + inactive(view))
        is TextView -> if (view.text.isEmpty()) emptyList() else listOf(view.text.toString())
        else -> emptyList()
    }

    private fun inactive(view: View) = if (view.isEnabled) "" else " (inactif)"
}

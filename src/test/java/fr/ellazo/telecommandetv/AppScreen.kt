/*
 * Drives MainActivity under Robolectric as a user would, by walking its view tree and finding
 * views by their text or hint. App callbacks arrive through the main looper, so every wait goes
 * through waitFor, which idles that looper until a condition holds. announce registers services
 * through the NsdManager the app's discovery listens to. The flow is: launch builds the activity
 * and waits for a box row, then startPairing and pair drive the pairing through the UI using the
 * code the test box reports.
 */
package fr.ellazo.telecommandetv

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import fr.ellazo.telecommandetv.stubs.StandInTvBox
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the main looper until [condition] holds, failing with [what] after 20 s. */
fun waitFor(what: () -> String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        // Runs tasks that worker threads posted to the main looper. The 20 ms sleep gives those
        // threads time to post more.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) fail(what())
        Thread.sleep(20)
    }
}

fun nsd() = RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE) as NsdManager

/** Announces a remote service under [name] on this machine, as a box does. */
fun announce(name: String, port: Int): NsdManager.RegistrationListener {
    val listener = object : NsdManager.RegistrationListener {
        override fun onServiceRegistered(serviceInfo: NsdServiceInfo) = Unit
        override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit
        override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) = Unit
        override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit
    }
    val info = NsdServiceInfo().apply {
        serviceName = name
        // This is the service type the app's discovery lists, as the discovery test shows.
        serviceType = "_androidtvremote2._tcp"
        host = InetAddress.getLoopbackAddress()
        this.port = port
    }
    nsd().registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
    return listener
}

/** MainActivity as a user sees it: its texts, fields and buttons, found by what they show. */
class AppScreen private constructor(private val controller: ActivityController<MainActivity>) {

    /**
     * Returns the first TextView in tree order, which is statusView. Buttons and EditTexts are
     * TextViews too, but they come after it.
     */
    val status: String get() = views<TextView>().first().text.toString()

    /** The box list: the rows that a tap selects. */
    val rows: List<String>
        get() = views<TextView>().filter { it !is Button && it.hasOnClickListeners() }.map { it.text.toString() }

    val fingerprint: String
        get() = views<TextView>().map { it.text.toString() }.firstOrNull { it.startsWith("Empreinte") } ?: ""

    fun button(label: String): Button = views<Button>().single { it.text == label }

    fun field(hint: String): EditText = views<EditText>().single { it.hint == hint }

    /** Clicks as a finger would: a disabled button fails the test. */
    fun click(label: String) {
        if (!shadowOf(button(label)).checkedPerformClick()) fail("« $label » ne répond pas")
    }

    fun tapRow(text: String) {
        views<TextView>().single { it !is Button && it.hasOnClickListeners() && it.text.contains(text) }.performClick()
    }

    fun type(hint: String, text: String) = field(hint).setText(text)

    fun waitUntil(what: String, condition: () -> Boolean) = waitFor({ "$what — statut : « $status »" }, condition)

    fun waitForStatus(expected: String) = waitUntil("statut « $expected » attendu") { status == expected }

    /** Selects the box unless one is, taps « Appairer » and returns the code that the box shows. */
    fun startPairing(box: StandInTvBox): String {
        // A relaunched app may already have reselected the saved box, so a row is tapped only when
        // none carries the marker.
        if (rows.none { it.startsWith("▶") }) tapRow(box.name)
        click("Appairer")
        // The code button is enabled only inside onCodeRequested, which marks the point where a
        // code can be typed.
        waitUntil("code demandé") { button("Valider le code").isEnabled }
        // Waits up to 20 s for the box to report the code it shows. A null result fails the test
        // with the given message.
        return checkNotNull(box.shownCodes.poll(20, TimeUnit.SECONDS)) { "aucun code affiché" }
    }

    /** Pairs with the code that the box shows, changed by [enter], and submits it. */
    fun pair(box: StandInTvBox, enter: (String) -> String = { it }) {
        type("Code affiché sur la TV", enter(startPairing(box)))
        click("Valider le code")
    }

    fun destroy() = controller.destroy()

    /**
     * Depth-first from the content view, parents before children, so views come out in the order
     * they were added.
     */
    private inline fun <reified T : View> views(): List<T> = collect(controller.get().requireViewById(android.R.id.content))
        .filterIsInstance<T>()

    private fun collect(view: View): List<View> =
        if (view is ViewGroup) listOf(view) + (0 until view.childCount).flatMap { collect(view.getChildAt(it)) }
        else listOf(view)

    companion object {
        /** Starts the app as its launcher does and waits for the box to be listed. */
        fun launch(box: StandInTvBox? = null): AppScreen {
            // setup runs the activity through create, start and resume, so discovery is already
            // running when this returns.
            val screen = AppScreen(Robolectric.buildActivity(MainActivity::class.java).setup())
            if (box != null) screen.waitUntil("${box.name} listée") { screen.rows.any { it.contains(box.name) } }
            return screen
        }
    }
}

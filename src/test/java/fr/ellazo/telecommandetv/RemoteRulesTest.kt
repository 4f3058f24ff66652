/*
 * Checks remote rules that depend on the feature bits StandInTvBox is started with. It covers
 * controls disabled with the exact messages sendText and launchApp give, switching between two
 * paired names that keep a single session open, refusing blank text, and a connection failing with
 * the box's own refusal message. paired starts the box and runs the pairing but does not wait for
 * the result, so each test waits for the status it expects.
 */
package fr.ellazo.telecommandetv

import fr.ellazo.telecommandetv.stubs.StandInTvBox
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private var box: StandInTvBox? = null

    @After
    fun stopBox() {
        box?.stop()
    }

    private fun paired(features: Int): AppScreen {
        val box = StandInTvBox(app, features = features).start().also { box = it }
        val screen = AppScreen.launch(box)
        screen.pair(box)
        return screen
    }

    @Test
    fun aBoxWithoutTextInputOrAppLinksDisablesThoseControlsAndSendTextSaysWhy() {
        // With these feature bits, both the text and launch controls must remain disabled once the
        // remote is ready.
        val screen = paired(features = 0x001 or 0x002)
        screen.waitForStatus("Télécommande prête ✅")
        assertFalse(screen.button("Envoyer le texte").isEnabled)
        assertFalse(screen.button("Lancer l'appli").isEnabled)
        screen.destroy()

        // A new manager that has not connected refuses sending and records why.
        val remote = TvRemoteManager(app)
        assertFalse(remote.sendText("bonjour"))
        assertEquals("Télécommande non connectée", remote.getLastSendError())

        val device = TvDevice("Mi Box Salon", "Mi Box Salon", InetAddress.getLoopbackAddress().hostAddress!!, 6466)
        var ready = false
        // Connects directly, outside the activity, using the pairing the screen just saved for
        // this name.
        remote.connect(device, onReady = { ready = true }, onError = {})
        waitFor({ "télécommande non prête" }) { ready }
        assertFalse(remote.sendText("bonjour"))
        assertEquals("La Mi Box ne prend pas en charge la saisie de texte distante", remote.getLastSendError())
        assertFalse(remote.launchApp("com.example.video"))
        assertEquals("La Mi Box ne prend pas en charge le lancement direct d'applications", remote.getLastSendError())
        remote.disconnect()
        // Neither refused call reached the box.
        assertTrue(box!!.texts.isEmpty() && box!!.appLinks.isEmpty())
    }

    @Test
    fun switchingBetweenPairedBoxesKeepsTheNewConnection() {
        // A second name on the same port points at the same box, so both rows pair with and
        // connect to that box.
        announce("Mi Box Chambre", 6466)
        val screen = paired(features = 0x001 or 0x002)
        screen.waitForStatus("Télécommande prête ✅")
        screen.tapRow("Mi Box Chambre")
        screen.pair(box!!)
        screen.waitForStatus("Télécommande prête ✅")

        // Turns 0 to 3 select Salon, Chambre, Salon, Chambre. Each turn adds one key, so after
        // turn t the box holds t + 1 keys. The final count of one session shows that each switch
        // closed the previous connection.
        repeat(4) { turn ->
            screen.tapRow(if (turn % 2 == 0) "Mi Box Salon" else "Mi Box Chambre")
            screen.waitForStatus("Télécommande prête ✅")
            screen.click("OK")
            screen.waitUntil("touche reçue") { box!!.keys.size == turn + 1 }
        }
        assertEquals(1, box!!.openRemoteSessions.get())
    }

    @Test
    fun aBlankTextIsRefused() {
        val screen = paired(features = 0x001 or 0x002 or 0x004)
        screen.waitForStatus("Télécommande prête ✅")
        // Text made only of spaces is refused before anything is sent.
        screen.type("Texte à envoyer", "   ")
        screen.click("Envoyer le texte")
        screen.waitForStatus("Le texte est vide")
        assertTrue(box!!.texts.isEmpty())
    }

    @Test
    fun aBoxThatRefusesKeysFailsTheConnectionWithItsMessage() {
        // With these bits the box refuses keys. The status starts with the RemoteConfigure reply
        // name and ends with the box's message.
        val screen = paired(features = 0x001 or 0x004 or 0x200)
        screen.waitUntil("connexion refusée") { screen.status.endsWith("Cette Mi Box n'autorise pas l'envoi de touches.") }
        assertTrue(screen.status.startsWith("réponse RemoteConfigure"))
        assertFalse(screen.button("Envoyer le texte").isEnabled)
    }
}

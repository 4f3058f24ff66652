/*
 * Checks the pairing rules through the screen. A malformed code and a code with the wrong check
 * byte are each refused without saving anything. A second pairing is refused while one runs, and
 * the first still completes. A cancelled run posts nothing afterwards. A box whose remote port
 * presents a different certificate is not saved as paired. assertNothingSaved checks both the
 * paired flag and the fingerprint.
 */
package fr.ellazo.telecommandetv

import android.os.Looper
import fr.ellazo.telecommandetv.stubs.StandInTvBox
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PairingRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = BoxPreferences(app)
    private var box: StandInTvBox? = null

    private fun start(otherRemoteCertificate: Boolean = false) =
        StandInTvBox(app, otherRemoteCertificate = otherRemoteCertificate).start().also { box = it }

    @After
    fun stopBox() {
        box?.stop()
    }

    private fun assertNothingSaved() {
        assertFalse(preferences.isPaired("Mi Box Salon"))
        assertNull(preferences.getServerFingerprint("Mi Box Salon"))
    }

    @Test
    fun aWrongCodeIsRefusedAndNothingIsSaved() {
        val box = start()
        val screen = AppScreen.launch(box)
        // Replacing the first two characters with XY makes the code non-hex, so it fails the form
        // check before any check against the box.
        screen.pair(box) { "XY" + it.drop(2) }
        screen.waitForStatus("Le code doit contenir exactement 6 caractères hexadécimaux.")
        assertNothingSaved()
        screen.destroy()

        // A code of the right form whose check byte is not the box's.
        val again = AppScreen.launch(box)
        // Keeps the hex form but flips the first byte. For example, a shown code A1B2C3 becomes
        // 0xA1 xor 0xFF = 0x5E, giving 5EB2C3, which the box's check byte rejects.
        again.pair(box) { "%02X".format(it.take(2).toInt(16) xor 0xFF) + it.drop(2) }
        again.waitForStatus("Le code saisi n'est pas celui affiché par cette Mi Box.")
        assertNothingSaved()
        // A refused code never leads to a remote connection.
        assertEquals(0, box.openRemoteSessions.get())
    }

    @Test
    fun aSecondPairingWhileOneRunsIsRefusedAndTheFirstGoesOn() {
        val box = start()
        val screen = AppScreen.launch(box)
        val code = screen.startPairing(box)
        // Asks again while the first run is still waiting for its code.
        screen.click("Appairer")
        screen.waitForStatus("Un appairage est déjà en cours.")

        screen.type("Code affiché sur la TV", code)
        screen.click("Valider le code")
        screen.waitForStatus("Télécommande prête ✅")
    }

    @Test
    fun cancellingSilencesTheRun() {
        val box = start()
        val screen = AppScreen.launch(box)
        screen.startPairing(box)
        screen.click("Annuler l'appairage")
        assertEquals("Appairage annulé", screen.status)
        assertFalse(screen.button("Valider le code").isEnabled)

        // The sleep gives the box and the cancelled run time to act, and idleFor runs any tasks
        // they posted. An unchanged status shows that nothing arrived after the cancel.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Appairage annulé", screen.status)
        assertNothingSaved()
    }

    @Test
    fun aBoxWhoseRemotePortShowsAnotherCertificateIsNotSavedAsPaired() {
        // With otherRemoteCertificate, the remote port presents a different certificate from the
        // one seen during pairing.
        val box = start(otherRemoteCertificate = true)
        val screen = AppScreen.launch(box)
        screen.pair(box)
        screen.waitForStatus("Le certificat de la Mi Box ne correspond pas à celui de l'appairage.")
        assertNothingSaved()
        // The row carries no paired mark.
        assertEquals(listOf("▶ Mi Box Salon — 127.0.0.1"), screen.rows)
    }
}

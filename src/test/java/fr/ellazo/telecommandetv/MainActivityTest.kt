/*
 * Runs each user flow against a fresh StandInTvBox, started before and stopped after every test.
 * Each test launches the app through AppScreen, waits for the box to be listed and then clicks,
 * types and waits on the status text. pairedScreen takes a test through pairing and up to a ready
 * remote. Assertions read both the screen and the box's own record of sessions, keys, texts and
 * links.
 */
package fr.ellazo.telecommandetv

import fr.ellazo.telecommandetv.stubs.StandInTvBox
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** One test a job, each run from the app's start against the stand-in box. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var box: StandInTvBox

    @Before
    fun startBox() {
        box = StandInTvBox(app).start()
    }

    @After
    fun stopBox() = box.stop()

    /**
     * Goes as far as a connected remote, so callers can send keys, text or launches right away.
     */
    private fun pairedScreen(): AppScreen {
        val screen = AppScreen.launch(box)
        screen.pair(box)
        screen.waitForStatus("Télécommande prête ✅")
        return screen
    }

    @Test
    fun findsTheBoxAndDropsItWhenLost() {
        val screen = AppScreen.launch(box)
        // A row shows the display name, an em dash and the address, with the ▶ marker only once
        // selected.
        assertEquals(listOf("Mi Box Salon — 127.0.0.1"), screen.rows)
        assertEquals("1 Mi Box détectée ✅", screen.status)

        // Stopping the box withdraws its announcement, so discovery reports an empty list.
        box.stop()
        screen.waitUntil("box retirée") { screen.rows.isEmpty() }
        assertEquals("Recherche des Mi Box...", screen.status)
    }

    @Test
    fun aTapSelectsTheBoxAndARestartSelectsItAgain() {
        val screen = AppScreen.launch(box)
        screen.tapRow("Mi Box Salon")
        assertEquals(listOf("▶ Mi Box Salon — 127.0.0.1"), screen.rows)
        assertEquals("Mi Box Salon", BoxPreferences(app).getSelectedBoxId())
        screen.destroy()

        // A new activity reads the saved id and reselects the box as soon as it is listed.
        val restarted = AppScreen.launch(box)
        assertEquals(listOf("▶ Mi Box Salon — 127.0.0.1"), restarted.rows)
    }

    @Test
    fun anAliasShowsAndABlankOneBringsBackTheServiceName() {
        val screen = AppScreen.launch(box)
        screen.tapRow("Mi Box Salon")
        screen.type("Nom de la Mi Box", "Chambre")
        screen.click("Renommer")
        assertEquals(listOf("▶ Chambre — 127.0.0.1"), screen.rows)

        screen.type("Nom de la Mi Box", "   ")
        screen.click("Renommer")
        assertEquals(listOf("▶ Mi Box Salon — 127.0.0.1"), screen.rows)
    }

    @Test
    fun pairingWithTheShownCodeMarksTheBoxPaired() {
        val screen = AppScreen.launch(box)
        screen.pair(box)
        screen.waitForStatus("Télécommande prête ✅")

        val saved = BoxPreferences(app).getServerFingerprint("Mi Box Salon")
        // The saved fingerprint is 64 lowercase hex characters, and the screen shows the same
        // string.
        assertTrue(saved!!.matches(Regex("[0-9a-f]{64}")))
        assertEquals("Empreinte de la Mi Box : $saved", screen.fingerprint)
        assertEquals(listOf("▶ Mi Box Salon — 127.0.0.1 · appairée 🔗"), screen.rows)
        assertFalse(screen.button("Valider le code").isEnabled)
    }

    @Test
    fun forgettingClearsThePairingAndDisconnects() {
        val screen = pairedScreen()
        screen.click("Oublier l'appairage")

        assertEquals("Appairage oublié", screen.status)
        assertFalse(BoxPreferences(app).isPaired("Mi Box Salon"))
        assertEquals("", screen.fingerprint)
        assertEquals(listOf("▶ Mi Box Salon — 127.0.0.1"), screen.rows)
        assertFalse(screen.button("Envoyer le texte").isEnabled)
        // The box counts its open remote sessions; forgetting must bring the count back to zero.
        screen.waitUntil("connexion fermée") { box.openRemoteSessions.get() == 0 }
        screen.click("Haut")
        // With no connection, sending a key fails and the status shows the manager's error.
        screen.waitForStatus("Télécommande non connectée")
    }

    @Test
    fun selectingAPairedBoxConnectsAndEnablesItsControls() {
        val first = AppScreen.launch(box)
        assertFalse(first.button("Envoyer le texte").isEnabled)
        first.pair(box)
        first.waitForStatus("Télécommande prête ✅")
        first.destroy()

        // The relaunch connects on its own: showDevices reselects the saved box, and because it is
        // paired, select connects.
        val screen = AppScreen.launch(box)
        screen.waitForStatus("Télécommande prête ✅")
        assertTrue(screen.button("Envoyer le texte").isEnabled)
        assertTrue(screen.button("Lancer l'appli").isEnabled)
        screen.waitUntil("ping répondu") { box.answeredPings.isNotEmpty() }
        screen.destroy()

        // Another box, with its own certificate, now answers under the same name and address.
        box.stop()
        // A box with a different certificate now answers under the same name and address.
        // Connecting must be refused because that certificate does not match the one saved at
        // pairing, and no session may stay open.
        box = StandInTvBox(app, acceptsAnyClient = true).start()
        val elsewhere = AppScreen.launch(box)
        elsewhere.waitUntil("connexion refusée") { elsewhere.status.endsWith("celui de l'appairage.") }
        assertFalse(elsewhere.button("Envoyer le texte").isEnabled)
        assertEquals(0, box.openRemoteSessions.get())
    }

    @Test
    fun eachKeyButtonSendsItsKeyCode() {
        val screen = pairedScreen()
        val labels = listOf(
            "Haut", "Bas", "Gauche", "Droite", "OK",
            "Accueil", "Retour", "Volume +", "Volume −", "Lecture/Pause"
        )
        for (label in labels) {
            val before = box.keys.size
            screen.click(label)
            screen.waitUntil("touche $label reçue") { box.keys.size == before + 1 }
        }
        // Confirms both the number and the order of codes, one per click, matching the KEYS table.
        assertEquals(listOf(19, 20, 21, 22, 23, 3, 4, 24, 25, 85), box.keys)
    }

    @Test
    fun textReachesTheBox() {
        val screen = pairedScreen()
        screen.type("Texte à envoyer", "bonjour")
        screen.click("Envoyer le texte")
        screen.waitForStatus("Texte envoyé ✅")
        screen.waitUntil("texte reçu") { box.texts == listOf("bonjour") }
    }

    @Test
    fun anAppLaunchReachesTheBox() {
        val screen = pairedScreen()
        screen.type("Nom du paquet de l'appli", "com.example.video")
        screen.click("Lancer l'appli")
        screen.waitForStatus("Appli lancée ✅")
        screen.waitUntil("lien reçu") { box.appLinks == listOf("market://launch?id=com.example.video") }
    }

    @Test
    fun leavingStopsDiscoveryAndDisconnects() {
        val screen = pairedScreen()
        assertEquals(1, box.openRemoteSessions.get())
        screen.destroy()

        // The destroyed activity's views can still be read, so the last status shows that
        // discovery was stopped.
        screen.waitForStatus("Recherche arrêtée")
        screen.waitUntil("connexion fermée") { box.openRemoteSessions.get() == 0 }
    }
}

/*
 * Checks three storage and discovery rules outside the screen. The first is that discovery reports
 * a box once even if it is announced twice, and removes it when its announcement goes. The second
 * is that the pairing identity file is rebuilt when it cannot be read or lacks its key entry, and
 * reused when it is sound. The third is that a blank alias followed by clearPairing leaves the
 * tv_boxes preferences empty.
 */
package fr.ellazo.telecommandetv

import android.content.Context
import java.io.File
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DiscoveryAndStorageTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun discoveryResolvesARepeatedAnnouncementOnceAndDropsALostBox() {
        val lists = mutableListOf<List<TvDevice>>()
        val discovery = TvDiscoveryManager(app, { lists += it }, {})
        val first = announce("Mi Box Salon", 6466)
        discovery.startDiscovery()
        waitFor({ "box non listée" }) { lists.isNotEmpty() }

        // Announces the same name again on another port. Only one further list arrives, the one
        // with both boxes, and Salon keeps port 6466, so the repeated announcement is not resolved
        // again.
        val repeated = announce("Mi Box Salon", 7000)
        announce("Mi Box Chambre", 6466)
        waitFor({ "seconde box non listée" }) { lists.last().size == 2 }
        assertEquals(listOf("Mi Box Chambre" to 6466, "Mi Box Salon" to 6466), lists.last().map { it.serviceName to it.port })
        assertEquals(2, lists.size)

        nsd().unregisterService(first)
        waitFor({ "box perdue encore listée" }) { lists.last().size == 1 }
        assertEquals(listOf("Mi Box Chambre"), lists.last().map { it.serviceName })
        discovery.stopDiscovery()
        nsd().unregisterService(repeated)
    }

    @Test
    fun aCorruptIdentityFileIsReplacedAndAGoodOneReused() {
        val store = PairingIdentityStore(app)
        val alias = PairingIdentityStore.ENTRY_ALIAS
        val created = store.loadOrCreate().getCertificate(alias)
        assertEquals(created, store.loadOrCreate().getCertificate(alias))

        val file = File(app.filesDir, "tv_pairing_identity.p12")
        // Overwrites the identity file with bytes that are not a key store, so the next load must
        // create a fresh certificate.
        file.writeText("pas un PKCS12")
        val replaced = store.loadOrCreate().getCertificate(alias)
        assertNotEquals(created, replaced)

        // A readable store without the entry is replaced too.
        val password = PairingIdentityStore.STORE_PASSWORD.toCharArray()
        // load(null) makes an empty store. Saved with the store's own password, it reads back fine
        // but has no entry under ENTRY_ALIAS.
        val empty = KeyStore.getInstance("PKCS12").apply { load(null, password) }
        file.outputStream().use { empty.store(it, password) }
        val renewed = store.loadOrCreate()
        assertTrue(renewed.isKeyEntry(alias))
        assertNotEquals(replaced, renewed.getCertificate(alias))
    }

    @Test
    fun aBlankAliasAndClearPairingLeaveNothingBehind() {
        val preferences = BoxPreferences(app)
        preferences.setAlias("Mi Box Salon", "Salon")
        preferences.setAlias("Mi Box Salon", " \t")
        preferences.setPaired("Mi Box Salon", "ab".repeat(32))
        preferences.clearPairing("Mi Box Salon")
        // Setting the blank alias must remove the first one, and clearPairing must remove both the
        // paired flag and the 64-character fingerprint, leaving no key at all.
        assertEquals(emptyMap<String, Any>(), app.getSharedPreferences("tv_boxes", Context.MODE_PRIVATE).all)
    }
}

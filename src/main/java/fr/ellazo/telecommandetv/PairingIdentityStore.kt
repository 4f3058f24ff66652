/*
 * Keeps the app's client identity for pairing, an RSA key pair with a self-signed certificate, as
 * a PKCS12 file in the app's private files directory. loadOrCreate reads that file when it exists
 * and holds the expected entry. Otherwise it generates a new key pair and certificate, saves them
 * to the file and returns the new store. The same password and alias constants write the file and
 * read it back, and callers can use them to get the key entry out of the returned store.
 */
package fr.ellazo.telecommandetv

import android.content.Context
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class PairingIdentityStore(private val context: Context) {
    // An unreadable identity file is discarded and a new identity is generated.
    fun loadOrCreate(): KeyStore {
        val file = File(context.filesDir, FILE_NAME)
        if (file.exists()) {
            // A wrong password, a corrupt file or a missing entry all throw in load. The file is
            // then replaced by a fresh identity, and any earlier pairing that relied on the old
            // certificate is lost.
            return try {
                load(file)
            } catch (_: Exception) {
                file.delete()
                create(file)
            }
        }
        return create(file)
    }

    private fun load(file: File): KeyStore {
        val store = KeyStore.getInstance("PKCS12")
        file.inputStream().use { store.load(it, STORE_PASSWORD.toCharArray()) }
        // A file that parses but lacks the entry is treated the same as an unreadable one.
        if (!store.containsAlias(ENTRY_ALIAS)) error("Identité d'appairage invalide.")
        return store
    }

    private fun create(file: File): KeyStore {
        val keyPairGenerator = KeyPairGenerator.getInstance("RSA")
        keyPairGenerator.initialize(2048, SecureRandom())
        val keyPair = keyPairGenerator.generateKeyPair()

        val now = System.currentTimeMillis()
        // Backdated by one day (86,400,000 ms), so the certificate is already valid on a peer
        // whose clock runs behind.
        val notBefore = Date(now - 24 * 60 * 60 * 1000L)
        // 20 × 365 = 7,300 days ahead; leap days are not counted.
        val notAfter = Date(now + 20L * 365L * 24L * 60L * 60L * 1000L)
        val subject = X500Name("CN=Telecommande TV,O=Studio Demo,C=FR")
        val serial = BigInteger(128, SecureRandom()).abs()

        // Issuer and subject are the same name and the certificate is signed with its own private
        // key, so it is self-signed.
        val builder = JcaX509v3CertificateBuilder(
            subject,
            serial,
            notBefore,
            notAfter,
            subject,
            keyPair.public
        )
        // Marked as an end-entity certificate, not a CA; the extended key usage below permits TLS
        // client authentication.
        builder.addExtension(Extension.basicConstraints, true, BasicConstraints(false))
        builder.addExtension(
            Extension.keyUsage,
            true,
            KeyUsage(KeyUsage.digitalSignature or KeyUsage.keyEncipherment)
        )
        builder.addExtension(
            Extension.extendedKeyUsage,
            false,
            ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth)
        )

        val signer = JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private)
        val certificate = JcaX509CertificateConverter().getCertificate(builder.build(signer))
        // checkValidity and verify throw on bad dates or a bad signature before anything is
        // written to disk.
        certificate.checkValidity()
        certificate.verify(keyPair.public)

        val store = KeyStore.getInstance("PKCS12")
        // Loading from null initialises an empty store.
        store.load(null, STORE_PASSWORD.toCharArray())
        store.setKeyEntry(ENTRY_ALIAS, keyPair.private, STORE_PASSWORD.toCharArray(), arrayOf(certificate))
        // Overwrites any existing file with the new identity.
        file.outputStream().use { store.store(it, STORE_PASSWORD.toCharArray()) }
        return store
    }

    companion object {
        const val ENTRY_ALIAS = "telecommande_tv_client"
        const val STORE_PASSWORD = "telecommande-tv-local-v1"
        private const val FILE_NAME = "tv_pairing_identity.p12"
    }
}

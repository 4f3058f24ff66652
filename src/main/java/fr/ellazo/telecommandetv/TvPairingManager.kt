/*
 * Pairs the app with a TV box over TLS on port 6467, then confirms that the box shows the same
 * certificate on port 6466 before the pairing is saved. startPairing runs pair on a worker thread
 * and posts every callback to the main looper, and the running flag admits one run at a time. pair
 * sends a request, an options message and a configuration message, checking each reply with
 * expectMessage, then blocks on codeQueue until submitCode or cancelPairing offers a value. The
 * code is checked and hashed with both RSA public keys into a secret, which is sent to the box; on
 * acceptance the server fingerprint is stored in preferences. The worker and the caller's thread
 * share currentSocket and cancelled, so cancelPairing can close the socket and stop a blocked
 * read.
 */
package fr.ellazo.telecommandetv

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.math.BigInteger
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

class TvPairingManager(
    context: Context,
    private val preferences: BoxPreferences
) {
    /**
     * Built from the application context, so the store does not hold on to the context that was
     * passed in.
     */
    private val identityStore = PairingIdentityStore(context.applicationContext)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Capacity one: submitCode clears before offering, so a newer code replaces one that pair has
     * not taken yet.
     */
    private val codeQueue = ArrayBlockingQueue<String>(1)
    /**
     * Set by the compareAndSet in startPairing and cleared only in the worker's finally block.
     */
    private val running = AtomicBoolean(false)
    /**
     * Checked after each blocking point, so a cancelled run posts neither success nor error.
     */
    private val cancelled = AtomicBoolean(false)
    /**
     * Volatile so cancelPairing, called from another thread, sees the socket the worker is using.
     */
    @Volatile private var currentSocket: SSLSocket? = null
    /**
     * Written in pair just before verifyRemoteConnection reads it on the same thread.
     */
    @Volatile private var pairingServerFingerprint: String? = null

    fun startPairing(
        device: TvDevice,
        onCodeRequested: () -> Unit,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        // The check and the set happen in one atomic step, so two concurrent callers cannot both
        // start. The caller that loses gets onError through the handler, not directly.
        if (!running.compareAndSet(false, true)) {
            mainHandler.post { onError("Un appairage est déjà en cours.") }
            return
        }

        // Clears what an earlier run left behind; a stale cancel or a leftover code would
        // otherwise end or feed this run.
        cancelled.set(false)
        codeQueue.clear()

        Thread {
            try {
                pair(device, onCodeRequested)
                // pair also returns normally after a cancel, so success is posted only when no
                // cancel was seen.
                if (!cancelled.get()) {
                    mainHandler.post(onSuccess)
                }
            } catch (exception: Exception) {
                // Failures after a cancel are expected, because closing the socket makes reads
                // throw, and they are dropped.
                if (!cancelled.get()) {
                    val message = friendlyError(exception)
                    mainHandler.post { onError(message) }
                }
            } finally {
                // Closes whichever socket is current, whatever step failed; running is reset last
                // so a new startPairing can proceed.
                try {
                    currentSocket?.close()
                } catch (_: Exception) {
                }
                currentSocket = null
                running.set(false)
            }
        }.start()
    }

    fun submitCode(code: String) {
        // Uppercasing here matches the hex pattern required in calculateSecret.
        codeQueue.clear()
        codeQueue.offer(code.trim().uppercase(Locale.US))
    }

    fun cancelPairing() {
        cancelled.set(true)
        // The empty string wakes a pair blocked in codeQueue.poll, which then sees cancelled and
        // returns. If the queue already holds a code, the offer fails, but poll returns that code
        // and the same check stops the run.
        codeQueue.offer("")
        try {
            currentSocket?.close()
        } catch (_: Exception) {
        }
    }

    private fun pair(device: TvDevice, onCodeRequested: () -> Unit) {
        // The same key store supplies the TLS client certificate and the client key that is hashed
        // into the secret.
        val keyStore = identityStore.loadOrCreate()
        val socket = createTlsSocket(keyStore, device.address, PAIRING_PORT)
        // Storing the socket lets cancelPairing close it, which makes a blocked read throw. A cancel
        // that came before it was stored ends the run here, before the box is asked for a code.
        currentSocket = socket
        if (cancelled.get()) {
            return
        }
        socket.startHandshake()

        // The first entry is the box's own certificate; its RSA key goes into the secret, and its
        // fingerprint is what gets saved.
        val serverCertificate = socket.session.peerCertificates.first() as X509Certificate
        val clientCertificate = keyStore.getCertificate(PairingIdentityStore.ENTRY_ALIAS) as X509Certificate
        val input = BufferedInputStream(socket.inputStream)
        val output = BufferedOutputStream(socket.outputStream)

        // Each step expects a reply carrying a specific payload field: request 10 gets 11, options
        // 20 gets 20, configuration 30 gets 31 and secret 40 gets 41. The order of the steps is
        // fixed.
        sendMessage(output, createPairingRequest())
        expectMessage(readMessage(input), 11, "La Mi Box n'a pas accepté la demande d'appairage.")

        sendMessage(output, createPairingOptions())
        expectMessage(readMessage(input), 20, "Options d'appairage incompatibles.")

        sendMessage(output, createPairingConfiguration())
        expectMessage(readMessage(input), 31, "La configuration d'appairage a été refusée.")

        // Posted only after the box accepts the configuration, so the UI asks for the code at that
        // point.
        mainHandler.post(onCodeRequested)

        // A null from poll means 120 seconds passed with no entry; the IOException becomes the
        // error message. The 15 s socket timeout does not apply here because nothing is read while
        // waiting.
        val code = codeQueue.poll(120, TimeUnit.SECONDS)
            ?: throw IOException("Temps dépassé pour saisir le code.")
        if (cancelled.get()) {
            return
        }

        val secret = calculateSecret(code, clientCertificate, serverCertificate)
        sendMessage(output, createPairingSecret(secret))
        expectMessage(readMessage(input), 41, "La Mi Box a refusé le code.")
        // Closed and cleared before the second connection, so a cancel from now on targets the
        // remote socket.
        socket.close()
        currentSocket = null

        // Preferences are written only after verifyRemoteConnection passes, so a certificate
        // mismatch leaves nothing saved.
        val fingerprint = certificateFingerprint(serverCertificate)
        pairingServerFingerprint = fingerprint
        verifyRemoteConnection(keyStore, device.address)
        preferences.setPaired(device.id, fingerprint)
    }

    /**
     * Connects to the remote port with the same client identity and requires the pairing
     * certificate's fingerprint. Any exception reaches the error path in startPairing, and the
     * socket is closed whether or not the fingerprints match.
     */
    private fun verifyRemoteConnection(keyStore: KeyStore, host: String) {
        val socket = createTlsSocket(keyStore, host, REMOTE_PORT)
        currentSocket = socket
        try {
            socket.startHandshake()
            val remoteCertificate = socket.session.peerCertificates.first() as X509Certificate
            val expectedFingerprint = pairingServerFingerprint
            if (expectedFingerprint == null || certificateFingerprint(remoteCertificate) != expectedFingerprint) {
                throw SecurityException("Le certificat de la Mi Box ne correspond pas à celui de l'appairage.")
            }
        } finally {
            try {
                socket.close()
            } catch (_: Exception) {
            }
            currentSocket = null
        }
    }

    private fun createTlsSocket(keyStore: KeyStore, host: String, port: Int): SSLSocket {
        // A new SSLContext is built for each socket; the key manager unlocks the client key with
        // the store's password so the client certificate is presented.
        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagerFactory.init(keyStore, PairingIdentityStore.STORE_PASSWORD.toCharArray())
        // The box presents a self-signed certificate; its key is bound to the pairing code in calculateSecret.
        val trustManager = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = Unit
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(keyManagerFactory.keyManagers, arrayOf<TrustManager>(trustManager), SecureRandom())

        val socket = sslContext.socketFactory.createSocket(host, port) as SSLSocket
        // A 15 s read timeout makes a silent box raise an exception during the handshake or a
        // message read, instead of blocking.
        socket.soTimeout = 15_000
        // Limited to TLS 1.2 when the platform offers it; otherwise the default protocols stay
        // enabled.
        if (socket.supportedProtocols.contains("TLSv1.2")) {
            socket.enabledProtocols = arrayOf("TLSv1.2")
        }
        return socket
    }

    private fun calculateSecret(
        code: String,
        clientCertificate: X509Certificate,
        serverCertificate: X509Certificate
    ): ByteArray {
        // Normalized again so the result does not depend on the caller. A failed require throws
        // IllegalArgumentException, whose message friendlyError shows.
        val normalizedCode = code.trim().uppercase(Locale.US)
        require(normalizedCode.matches(Regex("^[0-9A-F]{6}$"))) {
            "Le code doit contenir exactement 6 caractères hexadécimaux."
        }

        // Example: "A1B2C3" gives codeBytes A1 B2 C3, and the nonce is B2 C3, taken from the last
        // four characters.
        val codeBytes = hexToBytes(normalizedCode)
        val nonce = hexToBytes(normalizedCode.substring(2))

        val clientKey = clientCertificate.publicKey as? RSAPublicKey
            ?: throw IOException("Certificat client RSA invalide.")
        val serverKey = serverCertificate.publicKey as? RSAPublicKey
            ?: throw IOException("Certificat Mi Box RSA invalide.")

        // Hashes the client modulus, client exponent, server modulus, server exponent and nonce in
        // that order; any other order gives a different secret.
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(clientKey.modulus.unsignedBytes())
        digest.update(clientKey.publicExponent.unsignedBytes())
        digest.update(serverKey.modulus.unsignedBytes())
        digest.update(serverKey.publicExponent.unsignedBytes())
        digest.update(nonce)
        val secret = digest.digest()

        // The first byte of the displayed code is a check byte for the computed hash.
        if ((codeBytes.first().toInt() and 0xFF) != (secret.first().toInt() and 0xFF)) {
            // Raised before anything is sent, so a wrong entry never reaches the box.
            throw SecurityException("Le code saisi n'est pas celui affiché par cette Mi Box.")
        }
        return secret
    }

    /**
     * BigInteger.toByteArray adds a sign byte when the top bit is set; for example 0x80 becomes 00
     * 80. This strips leading zeros but keeps at least one byte, so zero stays a single 00.
     */
    private fun BigInteger.unsignedBytes(): ByteArray {
        val bytes = abs().toByteArray()
        var offset = 0
        while (offset < bytes.size - 1 && bytes[offset] == 0.toByte()) {
            offset++
        }
        return bytes.copyOfRange(offset, bytes.size)
    }

    private fun createPairingRequest(): ByteArray {
        val payload = ByteArrayOutputStream()
        payload.writeStringField(1, SERVICE_NAME)
        payload.writeStringField(2, CLIENT_NAME)
        return createOuterMessage(10, payload.toByteArray())
    }

    private fun createPairingOptions(): ByteArray {
        // Options and configuration share one encoding, but the role goes under field 3 in options
        // and field 2 in configuration.
        val encoding = createEncoding()
        val options = ByteArrayOutputStream()
        options.writeBytesField(1, encoding)
        options.writeVarintField(3, ROLE_INPUT)
        return createOuterMessage(20, options.toByteArray())
    }

    private fun createPairingConfiguration(): ByteArray {
        val encoding = createEncoding()
        val configuration = ByteArrayOutputStream()
        configuration.writeBytesField(1, encoding)
        configuration.writeVarintField(2, ROLE_INPUT)
        return createOuterMessage(30, configuration.toByteArray())
    }

    private fun createPairingSecret(secret: ByteArray): ByteArray {
        val payload = ByteArrayOutputStream()
        payload.writeBytesField(1, secret)
        return createOuterMessage(40, payload.toByteArray())
    }

    private fun createEncoding(): ByteArray {
        val encoding = ByteArrayOutputStream()
        encoding.writeVarintField(1, ENCODING_HEXADECIMAL)
        // A symbol length of 6 matches the six hex characters that calculateSecret accepts.
        encoding.writeVarintField(2, 6)
        return encoding.toByteArray()
    }

    /**
     * Every outgoing message carries the version in field 1, status 200 in field 2 and the payload
     * under its own field number. parseMessage reads the reply status from that same field 2.
     */
    private fun createOuterMessage(fieldNumber: Int, payload: ByteArray): ByteArray {
        val outer = ByteArrayOutputStream()
        outer.writeVarintField(1, PROTOCOL_VERSION)
        outer.writeVarintField(2, STATUS_OK)
        outer.writeBytesField(fieldNumber, payload)
        return outer.toByteArray()
    }

    private fun sendMessage(output: BufferedOutputStream, message: ByteArray) {
        output.write(encodeVarint(message.size))
        output.write(message)
        // Without the flush the buffered message could stay on the client while readMessage waits
        // for a reply.
        output.flush()
    }

    private fun readMessage(input: InputStream): PairingPacket {
        val length = input.readVarint()
        // Rejects a zero length, or one above 64 KiB, before any buffer is allocated.
        if (length <= 0 || length > 65536) {
            throw IOException("Réponse d'appairage invalide.")
        }
        val data = input.readFully(length)
        return parseMessage(data)
    }

    /**
     * Keeps only the varint status from field 2 and the numbers of top-level length-delimited
     * fields; nested contents are skipped. Status stays -1 when field 2 is absent, which
     * expectMessage rejects.
     */
    private fun parseMessage(data: ByteArray): PairingPacket {
        var offset = 0
        var status = -1
        val fields = mutableSetOf<Int>()

        while (offset < data.size) {
            val (tag, nextOffset) = readVarint(data, offset)
            offset = nextOffset
            val fieldNumber = tag ushr 3
            val wireType = tag and 0x07

            when (wireType) {
                0 -> {
                    val (value, valueOffset) = readVarint(data, offset)
                    offset = valueOffset
                    if (fieldNumber == 2) {
                        status = value
                    }
                }
                // Fixed 64-bit and 32-bit values are skipped by size; an overshoot is caught by
                // the bounds check after the when.
                1 -> offset += 8
                2 -> {
                    val (length, valueOffset) = readVarint(data, offset)
                    offset = valueOffset
                    if (offset + length > data.size) {
                        throw IOException("Message Proto tronqué.")
                    }
                    // Recorded only after the length check, so a truncated field never counts as
                    // present.
                    fields += fieldNumber
                    offset += length
                }
                5 -> offset += 4
                else -> throw IOException("Type Proto non pris en charge : $wireType")
            }

            if (offset > data.size) {
                throw IOException("Message Proto invalide.")
            }
        }

        return PairingPacket(status, fields)
    }

    private fun expectMessage(packet: PairingPacket, expectedField: Int, errorMessage: String) {
        // A status other than 200 is a SecurityException with the status appended; a missing field
        // is an IOException with the plain message.
        if (packet.status != STATUS_OK) {
            throw SecurityException("$errorMessage (statut ${packet.status})")
        }
        if (expectedField !in packet.fields) {
            throw IOException(errorMessage)
        }
    }

    private fun ByteArrayOutputStream.writeVarintField(fieldNumber: Int, value: Int) {
        // Wire type 0 leaves the low three bits zero; for example, field 2 gives tag 0x10.
        write(encodeVarint(fieldNumber shl 3))
        write(encodeVarint(value))
    }

    private fun ByteArrayOutputStream.writeStringField(fieldNumber: Int, value: String) {
        writeBytesField(fieldNumber, value.toByteArray(Charsets.UTF_8))
    }

    private fun ByteArrayOutputStream.writeBytesField(fieldNumber: Int, value: ByteArray) {
        val tag = (fieldNumber shl 3) or 2
        write(encodeVarint(tag))
        write(encodeVarint(value.size))
        write(value)
    }

    /**
     * Example: 300 is written as 0xAC 0x02, the low seven bits with the continuation bit set, then
     * 2. A negative Int is sign-extended to a Long and takes ten bytes.
     */
    private fun encodeVarint(value: Int): ByteArray {
        var current = value.toLong()
        val output = ByteArrayOutputStream()
        while (current and 0x7FL.inv() != 0L) {
            output.write(((current and 0x7F) or 0x80).toInt())
            current = current ushr 7
        }
        output.write(current.toInt())
        return output.toByteArray()
    }

    private fun InputStream.readVarint(): Int {
        var shift = 0
        var result = 0
        // Five 7-bit groups cover 32 bits; a fifth byte that still has its continuation bit set is
        // rejected.
        repeat(5) {
            val read = read()
            if (read == -1) throw EOFException("Connexion interrompue.")
            result = result or ((read and 0x7F) shl shift)
            if ((read and 0x80) == 0) {
                return result
            }
            shift += 7
        }
        throw IOException("Varint invalide.")
    }

    /**
     * Decodes the same format from an array and returns the value with the next offset. It throws
     * if the array ends mid-varint or if more than five bytes are used.
     */
    private fun readVarint(data: ByteArray, start: Int): Pair<Int, Int> {
        var shift = 0
        var offset = start
        var result = 0
        while (offset < data.size && shift < 32) {
            val byte = data[offset].toInt() and 0xFF
            offset++
            result = result or ((byte and 0x7F) shl shift)
            if ((byte and 0x80) == 0) {
                return result to offset
            }
            shift += 7
        }
        throw IOException("Varint Proto invalide.")
    }

    private fun InputStream.readFully(size: Int): ByteArray {
        val buffer = ByteArray(size)
        var offset = 0
        while (offset < size) {
            // read may return fewer bytes than asked for, so the loop continues until the buffer
            // is full.
            val read = read(buffer, offset, size - offset)
            if (read == -1) throw EOFException("Connexion interrompue.")
            offset += read
        }
        return buffer
    }

    private fun hexToBytes(value: String): ByteArray {
        require(value.length % 2 == 0) { "Valeur hexadécimale invalide." }
        // Each two characters make one byte; for example "B2" parses to 178, which is stored as
        // the signed byte -78.
        return ByteArray(value.length / 2) { index ->
            value.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
    }

    private fun friendlyError(exception: Exception): String {
        // SecurityException and IllegalArgumentException from this class carry messages written
        // for the user. A null message falls back to text chosen by the exception's type.
        return when (exception) {
            is SecurityException -> exception.message ?: "Appairage refusé."
            is IllegalArgumentException -> exception.message ?: "Code invalide."
            else -> exception.message ?: "Erreur : ${exception.javaClass.simpleName}"
        }
    }

    /**
     * One reply from the box, reduced to its status and the set of length-delimited field numbers
     * it carried.
     */
    private data class PairingPacket(
        val status: Int,
        val fields: Set<Int>
    )

    companion object {
        private const val SERVICE_NAME = "atvremote"
        private const val CLIENT_NAME = "Télécommande TV"
        private const val REMOTE_PORT = 6466
        private const val PAIRING_PORT = 6467
        private const val PROTOCOL_VERSION = 2
        private const val STATUS_OK = 200
        private const val ROLE_INPUT = 1
        private const val ENCODING_HEXADECIMAL = 3

        /**
         * Lowercase hex SHA-256 of the DER-encoded certificate, 64 characters long. It is used for
         * both the pairing and remote certificates, so the two compare as plain strings.
         */
        internal fun certificateFingerprint(certificate: X509Certificate): String {
            return MessageDigest.getInstance("SHA-256")
                .digest(certificate.encoded)
                .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xFF) }
        }
    }
}

/*
 * Keeps one TLS connection to a paired TV device and runs a length-prefixed protobuf exchange over
 * it, so the app can send key presses, text and app launches. connect starts a background thread
 * that loads the client identity, opens a socket pinned to the certificate fingerprint saved at
 * pairing, then runs readLoop. readLoop answers the device's configure, set-active and ping
 * messages until a start message sets ready and posts onReady. The send methods work only once
 * ready is set; they hand-encode protobuf fields and write the frame through the synchronized
 * sendMessage, which the read loop's replies also use. Callbacks go to the main looper, and
 * disconnect or a newer connect retires the running thread by clearing connectionThread.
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
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * One instance holds at most one connection; the connection thread writes its fields while caller
 * threads read them, hence the atomic and volatile fields.
 */
class TvRemoteManager(context: Context) {

    companion object {
        /**
         * Every connection goes to this port, whatever the device.
         */
        private const val REMOTE_PORT = 6466

        /**
         * Sent as field 2 of every key message, so sendKey emits exactly one message per key and
         * never a separate press and release.
         */
        private const val DIRECTION_SHORT = 3

        private const val FEATURE_IME = 4

        private const val FEATURE_APP_LINK = 0x200

        /**
         * Totals 0x267; handleConfigure ANDs the device's mask with it, so no feature outside this
         * set can become active.
         */
        private const val REQUESTED_FEATURES =
            0x001 or
                0x002 or
                FEATURE_IME or
                0x020 or
                0x040 or
                FEATURE_APP_LINK

        /**
         * Android KeyEvent key codes for callers of sendKey, which sends any int unchanged.
         */
        const val KEYCODE_HOME = 3
        const val KEYCODE_BACK = 4
        const val KEYCODE_DPAD_UP = 19
        const val KEYCODE_DPAD_DOWN = 20
        const val KEYCODE_DPAD_LEFT = 21
        const val KEYCODE_DPAD_RIGHT = 22
        const val KEYCODE_DPAD_CENTER = 23
        const val KEYCODE_VOLUME_UP = 24
        const val KEYCODE_VOLUME_DOWN = 25
        const val KEYCODE_MEDIA_PLAY_PAUSE = 85
    }

    /**
     * Supplies the client keystore used both as the TLS client identity and, through preferences,
     * the pinned server fingerprint per device id.
     */
    private val identityStore = PairingIdentityStore(context.applicationContext)
    private val preferences = BoxPreferences(context.applicationContext)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * running means a connection thread should keep reading; ready means the device sent a start
     * message with value 1 and sends are allowed.
     */
    private val running = AtomicBoolean(false)
    private val ready = AtomicBoolean(false)

    /**
     * Set by the connection thread and cleared by closeSocket.
     */
    private var socket: SSLSocket? = null
    private var input: BufferedInputStream? = null
    private var output: BufferedOutputStream? = null
    /**
     * Reset to the full requested mask on each connect, then narrowed by handleConfigure to what
     * both sides support.
     */
    @Volatile private var activeFeatures: Int = REQUESTED_FEATURES
    @Volatile private var currentDeviceId: String? = null
    @Volatile private var lastSendError: String? = null
    /**
     * Describes the last step reached and becomes the first line of the error text passed to
     * onError.
     */
    @Volatile private var stage: String = "initialisation"
    /**
     * Both counters copy the device's latest field-21 values and are sent back in each sendText so
     * the edit matches the device's current field.
     */
    @Volatile private var imeCounter: Int = 0
    @Volatile private var imeFieldCounter: Int = 0
    /**
     * Identity of the only thread allowed to store the socket, report errors or close; disconnect
     * sets it to null.
     */
    @Volatile private var connectionThread: Thread? = null

    /**
     * If already ready for this device id, only posts onReady; otherwise tears down any old
     * connection and starts a new thread, and onReady or onError is then posted at most once.
     */
    fun connect(
        device: TvDevice,
        onReady: () -> Unit,
        onError: (String) -> Unit,
    ) {
        if (isReadyFor(device)) {
            mainHandler.post { onReady() }
            return
        }

        // Runs first so the old thread no longer matches connectionThread and cannot report errors
        // or close the new socket.
        disconnect()
        currentDeviceId = device.id
        activeFeatures = REQUESTED_FEATURES
        lastSendError = null
        ready.set(false)
        running.set(true)

        Thread {
            try {
                stage = "chargement du certificat"
                val keyStore = identityStore.loadOrCreate()
                stage = "connexion TLS au port $REMOTE_PORT"
                // A missing saved fingerprint makes checkServerTrusted reject every certificate,
                // so an unpaired device always fails here.
                val connectedSocket = createTlsSocket(
                    keyStore, device.address, REMOTE_PORT, preferences.getServerFingerprint(device.id),
                )
                // A thread that disconnect or a newer connect replaced while it connected stores nothing.
                if (connectionThread !== Thread.currentThread()) {
                    connectedSocket.close()
                    return@Thread
                }
                // Stored before the handshake so a disconnect during the handshake can close the
                // socket and unblock it.
                socket = connectedSocket
                connectedSocket.startHandshake()
                stage = "TLS connecté"

                input = BufferedInputStream(connectedSocket.inputStream)
                output = BufferedOutputStream(connectedSocket.outputStream)

                stage = "attente de la configuration Mi Box"
                readLoop(onReady)
            } catch (exception: Exception) {
                // Once ready was set, a later failure reports nothing; callers find out only
                // through isReadyFor turning false or send methods returning false.
                val wasReady = ready.get()
                // A thread that disconnect or a newer connect replaced reports no error and leaves the
                // newer connection open.
                if (connectionThread === Thread.currentThread() && running.get() && !wasReady) {
                    val message = buildString {
                        append(stage)
                        append("\n\n")
                        append(exception.message ?: exception.javaClass.simpleName)
                    }
                    mainHandler.post { onError(message) }
                }
            } finally {
                // Only the current thread clears shared state, so an old thread ending late leaves
                // the newer connection alone.
                if (connectionThread === Thread.currentThread()) closeSocket()
            }
        }.also { connectionThread = it }.start()
    }

    /**
     * Example: KEYCODE_DPAD_UP gives inner bytes 08 13 10 03, wrapped as 52 04 08 13 10 03, and
     * sendMessage prefixes the length 06.
     */
    fun sendKey(keyCode: Int): Boolean {
        if (!ready.get()) {
            lastSendError = "Télécommande non connectée"
            return false
        }

        return try {
            val key = ByteArrayOutputStream().apply {
                writeVarintField(1, keyCode)
                writeVarintField(2, DIRECTION_SHORT)
            }.toByteArray()

            val remoteMessage = ByteArrayOutputStream().apply {
                writeBytesField(10, key)
            }.toByteArray()

            sendMessage(remoteMessage)
            true
        } catch (exception: Exception) {
            lastSendError = exception.javaClass.simpleName + ": " + (exception.message ?: "erreur d'envoi")
            false
        }
    }

    /**
     * Holds the last message written by any send method, on any thread.
     */
    fun getLastSendError(): String? = lastSendError


    /**
     * True only when the flags, device id and socket state all agree; a socket closed underneath
     * makes it false even while ready is still set.
     */
    fun isReadyFor(device: TvDevice): Boolean {
        val currentSocket = socket
        return ready.get() &&
            running.get() &&
            currentDeviceId == device.id &&
            currentSocket != null &&
            currentSocket.isConnected &&
            !currentSocket.isClosed
    }

    /**
     * Runs the blocking send off the caller's thread and posts the result with the error text read
     * right after it.
     */
    fun sendKeyAsync(keyCode: Int, onResult: (Boolean, String?) -> Unit) {
        Thread {
            val sent = sendKey(keyCode)
            val error = getLastSendError()
            mainHandler.post { onResult(sent, error) }
        }.start()
    }


    fun isImeSupported(): Boolean =
        ready.get() && (activeFeatures and FEATURE_IME) != 0

    fun isAppLaunchSupported(): Boolean =
        ready.get() && (activeFeatures and FEATURE_APP_LINK) != 0

    /**
     * Fails without sending when not ready, when the device did not grant FEATURE_IME, or when the
     * text is empty or only whitespace.
     */
    fun sendText(text: String): Boolean {
        if (!ready.get()) {
            lastSendError = "Télécommande non connectée"
            return false
        }
        if ((activeFeatures and FEATURE_IME) == 0) {
            lastSendError = "La Mi Box ne prend pas en charge la saisie de texte distante"
            return false
        }
        if (text.isBlank()) {
            lastSendError = "Le texte est vide"
            return false
        }

        return try {
            // Cursor goes on the last character: "abc" gives 2; a single character gives 0 through
            // the clamp.
            val cursorPosition = (text.length - 1).coerceAtLeast(0)
            val imeObject = ByteArrayOutputStream().apply {
                writeVarintField(1, cursorPosition)
                writeVarintField(2, cursorPosition)
                writeStringField(3, text)
            }.toByteArray()

            val editInfo = ByteArrayOutputStream().apply {
                writeVarintField(1, 1)
                writeBytesField(2, imeObject)
            }.toByteArray()

            // Echoes the counters last received in readLoop; before any field-21 message they are
            // both 0.
            val batchEdit = ByteArrayOutputStream().apply {
                writeVarintField(1, imeCounter)
                writeVarintField(2, imeFieldCounter)
                writeBytesField(3, editInfo)
            }.toByteArray()

            val remoteMessage = ByteArrayOutputStream().apply {
                writeBytesField(21, batchEdit)
            }.toByteArray()

            sendMessage(remoteMessage)
            lastSendError = null
            true
        } catch (exception: Exception) {
            lastSendError = exception.javaClass.simpleName + ": " + (exception.message ?: "erreur d'envoi du texte")
            false
        }
    }

    /**
     * Same pattern as sendKeyAsync, for text.
     */
    fun sendTextAsync(text: String, onResult: (Boolean, String?) -> Unit) {
        Thread {
            val sent = sendText(text)
            val error = getLastSendError()
            mainHandler.post { onResult(sent, error) }
        }.start()
    }

    /**
     * Requires FEATURE_APP_LINK among the granted features; the package name is appended to a
     * fixed URI and sent as field 90.
     */
    fun launchApp(packageName: String): Boolean {
        if (!ready.get()) {
            lastSendError = "Télécommande non connectée"
            return false
        }
        if ((activeFeatures and FEATURE_APP_LINK) == 0) {
            lastSendError = "La Mi Box ne prend pas en charge le lancement direct d'applications"
            return false
        }

        return try {
            val appLink = "market://launch?id=" + packageName
            val launchRequest = ByteArrayOutputStream().apply {
                writeStringField(1, appLink)
            }.toByteArray()
            val remoteMessage = ByteArrayOutputStream().apply {
                writeBytesField(90, launchRequest)
            }.toByteArray()
            sendMessage(remoteMessage)
            lastSendError = null
            true
        } catch (exception: Exception) {
            lastSendError = exception.javaClass.simpleName + ": " + (exception.message ?: "erreur de lancement")
            false
        }
    }

    /**
     * Same pattern as sendKeyAsync, for app launches.
     */
    fun launchAppAsync(packageName: String, onResult: (Boolean, String?) -> Unit) {
        Thread {
            val sent = launchApp(packageName)
            val error = getLastSendError()
            mainHandler.post { onResult(sent, error) }
        }.start()
    }

    /**
     * Loops until running is cleared or a read throws; closing the socket from disconnect makes
     * the blocked read throw, which ends the loop.
     */
    private fun readLoop(onReady: () -> Unit) {
        val remoteInput = input ?: throw IOException("Flux Remote indisponible.")

        while (running.get()) {
            val message = readMessage(remoteInput)
            val fields = parseFields(message)

            // A message may carry several fields, handled in order; unknown field numbers are
            // ignored.
            for (field in fields) {
                when (field.number) {
                    1 -> {
                        stage = "réponse RemoteConfigure"
                        handleConfigure(field.bytes ?: throw IOException("RemoteConfigure vide."))
                    }

                    2 -> {
                        stage = "réponse RemoteSetActive"
                        sendSetActive()
                    }

                    3 -> {
                        throw IOException("La Mi Box a renvoyé RemoteError.")
                    }

                    // Ping messages without a payload are skipped instead of answered.
                    8 -> handlePing(field.bytes ?: continue)
                    21 -> {
                        val imeFields = parseFields(field.bytes ?: continue)
                        // Absent numbers keep the previous counter values.
                        imeCounter = imeFields.find { it.number == 1 }?.varint ?: imeCounter
                        imeFieldCounter = imeFields.find { it.number == 2 }?.varint ?: imeFieldCounter
                    }

                    // Any value other than 1 only updates stage; compareAndSet ensures onReady is
                    // posted once per connection even if the start message repeats.
                    40 -> {
                        val started = parseFields(field.bytes ?: throw IOException("RemoteStart vide."))
                            .find { it.number == 1 }
                            ?.varint == 1
                        stage = if (started) "RemoteStart TRUE reçu" else "RemoteStart FALSE reçu"
                        if (started && ready.compareAndSet(false, true)) {
                            mainHandler.post { onReady() }
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: if the device offers 0x007, activeFeatures becomes 0x007 and 0x267 = 0x007, so IME
     * is on and app launch is off; without bit 0x002 the connection fails.
     */
    private fun handleConfigure(payload: ByteArray) {
        val requestedFeatures = parseFields(payload)
            .find { it.number == 1 }
            ?.varint
            ?: throw IOException("Fonctions Remote introuvables.")

        activeFeatures = requestedFeatures and REQUESTED_FEATURES
        if ((activeFeatures and 0x002) == 0) {
            throw IOException("Cette Mi Box n'autorise pas l'envoi de touches.")
        }
        stage = "RemoteConfigure accepté (TV=$requestedFeatures, client=$activeFeatures)"
        sendConfigure()
    }

    /**
     * Replies with the narrowed mask, not the requested one, plus fixed device-information strings
     * in field 2.
     */
    private fun sendConfigure() {
        val deviceInfo = ByteArrayOutputStream().apply {
            writeVarintField(3, 1)
            writeStringField(4, "1")
            writeStringField(5, "atvremote")
            writeStringField(6, "1.0.0")
        }.toByteArray()

        val configure = ByteArrayOutputStream().apply {
            writeVarintField(1, activeFeatures)
            writeBytesField(2, deviceInfo)
        }.toByteArray()

        val message = ByteArrayOutputStream().apply {
            writeBytesField(1, configure)
        }.toByteArray()

        sendMessage(message)
    }

    /**
     * Acknowledges the set-active request by sending the current feature mask back under field 2.
     */
    private fun sendSetActive() {
        val active = ByteArrayOutputStream().apply {
            writeVarintField(1, activeFeatures)
        }.toByteArray()
        val message = ByteArrayOutputStream().apply {
            writeBytesField(2, active)
        }.toByteArray()
        sendMessage(message)
    }

    /**
     * Echoes the ping's field-1 value (0 when absent) under field 9.
     */
    private fun handlePing(payload: ByteArray) {
        val value = parseFields(payload).find { it.number == 1 }?.varint ?: 0
        val ping = ByteArrayOutputStream().apply {
            writeVarintField(1, value)
        }.toByteArray()
        val message = ByteArrayOutputStream().apply {
            writeBytesField(9, ping)
        }.toByteArray()
        sendMessage(message)
    }

    /**
     * Synchronized so a frame from a sender thread cannot interleave with a reply from the read
     * loop; each frame is a varint length followed by the body.
     */
    @Synchronized
    private fun sendMessage(message: ByteArray) {
        val destination = output ?: throw IOException("Connexion Remote absente.")
        destination.write(encodeVarint(message.size))
        destination.write(message)
        destination.flush()
    }

    /**
     * Returns a connected socket whose handshake has not run yet; connect calls startHandshake
     * after its thread check.
     */
    private fun createTlsSocket(
        keyStore: KeyStore,
        host: String,
        port: Int,
        expectedFingerprint: String?,
    ): SSLSocket {
        val keyManagerFactory = KeyManagerFactory.getInstance(
            KeyManagerFactory.getDefaultAlgorithm(),
        )
        keyManagerFactory.init(
            keyStore,
            PairingIdentityStore.STORE_PASSWORD.toCharArray(),
        )

        // The TV presents a self-signed certificate, so instead of a chain validation its certificate
        // must be the one saved at pairing.
        val trustManager = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            }

            // Compares only the first certificate of the chain, so a chain is accepted only when
            // its first certificate's fingerprint equals the saved one.
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                val fingerprint = chain?.firstOrNull()?.let(TvPairingManager::certificateFingerprint)
                if (expectedFingerprint == null || fingerprint != expectedFingerprint) {
                    throw CertificateException("Le certificat de la Mi Box ne correspond pas à celui de l'appairage.")
                }
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(
            keyManagerFactory.keyManagers,
            arrayOf<TrustManager>(trustManager),
            SecureRandom(),
        )

        val createdSocket = sslContext.socketFactory.createSocket(host, port) as SSLSocket
        createdSocket.useClientMode = true
        createdSocket.needClientAuth = true
        createdSocket.keepAlive = true
        createdSocket.tcpNoDelay = true
        // A read waiting more than 20 seconds throws, which ends readLoop through connect's catch.
        createdSocket.soTimeout = 20_000
        // Restricts to TLS 1.2 when offered, otherwise keeps the defaults.
        if ("TLSv1.2" in createdSocket.supportedProtocols) {
            createdSocket.enabledProtocols = arrayOf("TLSv1.2")
        }
        return createdSocket
    }

    /**
     * Each key splits into field number and wire type: 0x52 gives field 10, wire type 2. Only
     * varint and length-delimited fields are kept; fixed-size fields are skipped.
     */
    private fun parseFields(data: ByteArray): List<ProtoField> {
        val result = mutableListOf<ProtoField>()
        var position = 0

        while (position < data.size) {
            val keyResult = readVarint(data, position)
            val key = keyResult.first
            position = keyResult.second
            val fieldNumber = key ushr 3
            val wireType = key and 7

            when (wireType) {
                0 -> {
                    val valueResult = readVarint(data, position)
                    position = valueResult.second
                    result += ProtoField(
                        number = fieldNumber,
                        wireType = wireType,
                        varint = valueResult.first,
                    )
                }

                // Fixed 64-bit values are skipped by their size.
                1 -> position += 8
                2 -> {
                    val lengthResult = readVarint(data, position)
                    val length = lengthResult.first
                    position = lengthResult.second
                    // A length pointing past the data means the message was cut off.
                    if (position + length > data.size) {
                        throw IOException("Message Remote tronqué.")
                    }
                    result += ProtoField(
                        number = fieldNumber,
                        wireType = wireType,
                        bytes = data.copyOfRange(position, position + length),
                    )
                    position += length
                }

                // Fixed 32-bit values are skipped by their size.
                5 -> position += 4
                else -> throw IOException("Type protobuf inconnu : $wireType")
            }
        }

        return result
    }

    /**
     * Frames must be 1 to 65,536 bytes; a zero or larger length throws before any allocation.
     */
    private fun readMessage(input: InputStream): ByteArray {
        val length = readVarint(input)
        if (length <= 0 || length > 65_536) {
            throw IOException("Message Remote invalide.")
        }
        return readFully(input, length)
    }

    /**
     * Wire type 0, so the key is just fieldNumber shl 3: field 1 gives 0x08.
     */
    private fun ByteArrayOutputStream.writeVarintField(
        fieldNumber: Int,
        value: Int,
    ) {
        write(encodeVarint(fieldNumber shl 3))
        write(encodeVarint(value))
    }

    private fun ByteArrayOutputStream.writeStringField(
        fieldNumber: Int,
        value: String,
    ) {
        writeBytesField(fieldNumber, value.toByteArray(Charsets.UTF_8))
    }

    /**
     * Wire type 2: key, length, then bytes; field 10 gives key 0x52.
     */
    private fun ByteArrayOutputStream.writeBytesField(
        fieldNumber: Int,
        value: ByteArray,
    ) {
        write(encodeVarint((fieldNumber shl 3) or 2))
        write(encodeVarint(value.size))
        write(value)
    }

    /**
     * Seven bits per byte, low bits first, high bit set while more follow: 300 gives AC 02.
     */
    private fun encodeVarint(value: Int): ByteArray {
        var current = value.toLong()
        val output = ByteArrayOutputStream()
        while (current and 0x7fL.inv() != 0L) {
            output.write(((current and 0x7fL) or 0x80L).toInt())
            current = current ushr 7
        }
        output.write(current.toInt())
        return output.toByteArray()
    }

    /**
     * Reads at most five bytes; a fifth byte with its high bit set throws.
     */
    private fun readVarint(input: InputStream): Int {
        var result = 0
        var shift = 0
        while (shift < 32) {
            val value = input.read()
            if (value == -1) {
                throw EOFException("Connexion Remote interrompue.")
            }
            result = result or ((value and 0x7f) shl shift)
            if ((value and 0x80) == 0) {
                return result
            }
            shift += 7
        }
        throw IOException("Varint Remote invalide.")
    }

    /**
     * Returns the value and the position just after it; running out of data mid-varint throws.
     */
    private fun readVarint(data: ByteArray, start: Int): Pair<Int, Int> {
        var result = 0
        var position = start
        var shift = 0

        while (position < data.size && shift < 32) {
            val value = data[position].toInt() and 0xff
            position += 1
            result = result or ((value and 0x7f) shl shift)
            if ((value and 0x80) == 0) {
                return result to position
            }
            shift += 7
        }

        throw IOException("Varint Remote invalide.")
    }

    /**
     * Loops because a single read may return fewer bytes than asked.
     */
    private fun readFully(input: InputStream, size: Int): ByteArray {
        val result = ByteArray(size)
        var offset = 0

        while (offset < size) {
            val count = input.read(result, offset, size - offset)
            if (count == -1) {
                throw EOFException("Connexion Remote interrompue.")
            }
            offset += count
        }

        return result
    }

    /**
     * Clears connectionThread first so the running thread treats its resulting exception as a
     * retirement, not an error.
     */
    fun disconnect() {
        connectionThread = null
        running.set(false)
        ready.set(false)
        currentDeviceId = null
        closeSocket()
    }

    /**
     * Close failures are ignored so every stream and flag is still reset.
     */
    private fun closeSocket() {
        try {
            input?.close()
        } catch (_: Exception) {
        }

        try {
            output?.close()
        } catch (_: Exception) {
        }

        try {
            socket?.close()
        } catch (_: Exception) {
        }

        input = null
        output = null
        socket = null
        ready.set(false)
        running.set(false)
        currentDeviceId = null
    }

    /**
     * varint is set for wire type 0 and bytes for wire type 2; the other is null.
     */
    private data class ProtoField(
        val number: Int,
        val wireType: Int,
        val varint: Int? = null,
        val bytes: ByteArray? = null,
    )
}

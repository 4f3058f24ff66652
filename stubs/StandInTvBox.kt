// Stand-in for an Android TV box ("Mi Box"), a device that cannot be had here. It runs the two TLS
// servers that the app talks to, on loopback: pairing on port 6467 and the remote on port 6466,
// with its own self-signed RSA certificate, and announces itself over NSD on this machine.
package fr.ellazo.telecommandetv.stubs

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Constructing the box builds its RSA identities, and start() binds both TLS servers and announces
 * the remote port over NSD. Each accepted socket runs its session on its own daemon thread,
 * reading length-prefixed protobuf frames until the stream ends or a read fails. A matching
 * pairing secret adds the client certificate's fingerprint to pairedClients, and the remote port's
 * client check reads that list, so a certificate must pair before its remote connection passes the
 * handshake, unless acceptsAnyClient is set. Remote sessions record what they receive in the
 * public lists.
 */
class StandInTvBox(
    private val context: Context,
    val name: String = "Mi Box Salon",
    /** The feature bits of its configure message: without 0x004 it has no text input, without
     * 0x200 no app links, without 0x002 it refuses keys. */
    @Volatile var features: Int = 0x001 or 0x002 or 0x004 or 0x020 or 0x040 or 0x200,
    /** When true, the remote port shows another certificate than the pairing port. */
    otherRemoteCertificate: Boolean = false,
    /** When true, the remote port takes any client, paired with it or not. */
    private val acceptsAnyClient: Boolean = false
) {
    /** The codes it shows on the TV, in order. */
    val shownCodes = LinkedBlockingQueue<String>()
    val keys = CopyOnWriteArrayList<Int>()
    val texts = CopyOnWriteArrayList<String>()
    val appLinks = CopyOnWriteArrayList<String>()
    val answeredPings = CopyOnWriteArrayList<Int>()
    /** How many remote connections are open now. */
    val openRemoteSessions = AtomicInteger()

    private val pairedClients = CopyOnWriteArrayList<String>()
    private val sockets = CopyOnWriteArrayList<Closeable>()
    private val random = SecureRandom()
    private val pairingIdentity = Identity(name)
    private val remoteIdentity = if (otherRemoteCertificate) Identity("$name (autre)") else pairingIdentity
    private val registration = object : NsdManager.RegistrationListener {
        override fun onServiceRegistered(serviceInfo: NsdServiceInfo) = Unit
        override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit
        override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) = Unit
        override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit
    }

    fun start(): StandInTvBox {
        serve(PAIRING_PORT, pairingIdentity, ::pairingSession) { _ -> }
        serve(REMOTE_PORT, remoteIdentity, ::remoteSession) { client ->
            if (!acceptsAnyClient && fingerprint(client) !in pairedClients) throw CertificateException("Client non appairé")
        }
        val info = NsdServiceInfo().apply {
            serviceName = name
            serviceType = SERVICE_TYPE
            host = InetAddress.getLoopbackAddress()
            port = REMOTE_PORT
        }
        nsdManager().registerService(info, NsdManager.PROTOCOL_DNS_SD, registration)
        return this
    }

    /** Leaves the network: unregistered from NSD, servers and connections closed. */
    fun stop() {
        try {
            nsdManager().unregisterService(registration)
        } catch (_: IllegalArgumentException) {
        }
        sockets.forEach { runCatching { it.close() } }
    }

    private fun nsdManager() = context.getSystemService(Context.NSD_SERVICE) as NsdManager

    private fun serve(
        port: Int,
        identity: Identity,
        session: (SSLSocket) -> Unit,
        checkClient: (X509Certificate) -> Unit
    ) {
        val trustManager = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = checkClient(chain[0])
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = Unit
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(identity.keyStore, PASSWORD) }.keyManagers
        val sslContext = SSLContext.getInstance("TLS").apply { init(keyManagers, arrayOf(trustManager), random) }
        val server = sslContext.serverSocketFactory.createServerSocket() as SSLServerSocket
        server.reuseAddress = true
        server.needClientAuth = true
        server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        sockets += server
        daemon {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() as SSLSocket }.getOrNull() ?: break
                sockets += socket
                daemon {
                    socket.use { runCatching { session(it) } }
                }
            }
        }
    }

    private fun pairingSession(socket: SSLSocket) {
        socket.startHandshake()
        val client = socket.session.peerCertificates[0] as X509Certificate
        val input = BufferedInputStream(socket.inputStream)
        var expectedSecret: ByteArray? = null
        while (true) {
            val message = readFrame(input)
            when {
                message.has(10) -> send(socket.outputStream, pairingMessage(11, Proto().string(1, name)))
                message.has(20) -> send(
                    socket.outputStream,
                    pairingMessage(20, Proto().bytes(1, Proto().varint(1, HEXADECIMAL).varint(2, 6)).varint(3, 1))
                )
                message.has(30) -> {
                    send(socket.outputStream, pairingMessage(31, Proto()))
                    expectedSecret = showCode(client)
                }
                message.has(40) -> {
                    val secret = parse(message.bytes(40)).bytes(1)
                    if (expectedSecret != null && secret.contentEquals(expectedSecret)) {
                        pairedClients += fingerprint(client)
                        send(socket.outputStream, pairingMessage(41, Proto()))
                    } else {
                        send(socket.outputStream, Proto().varint(1, 2).varint(2, STATUS_BAD_SECRET).toByteArray())
                    }
                }
            }
        }
    }

    /** Draws a nonce and shows the code: the hash's first byte, then the nonce. Returns the secret. */
    private fun showCode(client: X509Certificate): ByteArray {
        val nonce = ByteArray(2).also { random.nextBytes(it) }
        val clientKey = client.publicKey as RSAPublicKey
        val boxKey = pairingIdentity.certificate.publicKey as RSAPublicKey
        val digest = MessageDigest.getInstance("SHA-256")
        listOf(clientKey.modulus, clientKey.publicExponent, boxKey.modulus, boxKey.publicExponent)
            .forEach { digest.update(it.unsignedBytes()) }
        digest.update(nonce)
        val secret = digest.digest()
        val code = (byteArrayOf(secret[0]) + nonce).joinToString("") { "%02X".format(it) }
        println("$name affiche le code d'appairage : $code")
        shownCodes += code
        return secret
    }

    private fun remoteSession(socket: SSLSocket) {
        socket.startHandshake()
        openRemoteSessions.incrementAndGet()
        try {
            remoteMessages(socket)
        } finally {
            openRemoteSessions.decrementAndGet()
        }
    }

    private fun remoteMessages(socket: SSLSocket) {
        val input = BufferedInputStream(socket.inputStream)
        val output = socket.outputStream
        val deviceInfo = Proto().string(1, "Stand-in").string(2, name).varint(3, 1).string(4, "1")
        send(output, Proto().bytes(1, Proto().varint(1, features).bytes(2, deviceInfo)).toByteArray())
        val ping = random.nextInt(1_000_000)
        while (true) {
            val message = readFrame(input)
            when {
                message.has(1) -> send(output, Proto().bytes(2, Proto().varint(1, features)).toByteArray())
                message.has(2) -> {
                    send(output, Proto().bytes(40, Proto().varint(1, 1)).toByteArray())
                    send(output, Proto().bytes(8, Proto().varint(1, ping)).toByteArray())
                }
                message.has(9) -> {
                    val answer = parse(message.bytes(9)).varint(1)
                    if (answer != ping) return
                    answeredPings += answer
                }
                message.has(10) -> keys += parse(message.bytes(10)).varint(1)
                message.has(21) -> {
                    val imeObject = parse(parse(message.bytes(21)).bytes(3)).bytes(2)
                    texts += String(parse(imeObject).bytes(3), Charsets.UTF_8)
                }
                message.has(90) -> appLinks += String(parse(message.bytes(90)).bytes(1), Charsets.UTF_8)
            }
        }
    }

    private fun pairingMessage(type: Int, payload: Proto) =
        Proto().varint(1, 2).varint(2, STATUS_OK).bytes(type, payload).toByteArray()

    private fun send(output: OutputStream, message: ByteArray) {
        synchronized(output) {
            output.write(Proto.encodeVarint(message.size) + message)
            output.flush()
        }
    }

    private fun readFrame(input: InputStream): Map<Int, Any> {
        val length = Proto.readVarint { input.read().also { if (it < 0) throw EOFException() } }
        val data = ByteArray(length)
        var offset = 0
        while (offset < length) {
            val read = input.read(data, offset, length - offset)
            if (read < 0) throw EOFException()
            offset += read
        }
        return parse(data)
    }

    private fun daemon(body: () -> Unit) = Thread(body).apply { isDaemon = true }.start()

    private class Identity(commonName: String) {
        val keyStore: KeyStore = KeyStore.getInstance("PKCS12")
        val certificate: X509Certificate

        init {
            val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            val subject = X500Name("CN=$commonName")
            val now = System.currentTimeMillis()
            val builder = JcaX509v3CertificateBuilder(
                subject, BigInteger.valueOf(now), Date(now - DAY), Date(now + 365 * DAY), subject, keyPair.public
            )
            val signer = JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private)
            certificate = JcaX509CertificateConverter().getCertificate(builder.build(signer))
            keyStore.load(null, PASSWORD)
            keyStore.setKeyEntry("box", keyPair.private, PASSWORD, arrayOf(certificate))
        }
    }

    /** A protobuf message: fields written in order, or read into a map by field number. */
    private class Proto {
        private val output = ByteArrayOutputStream()

        fun varint(field: Int, value: Int) = apply {
            output.write(encodeVarint(field shl 3))
            output.write(encodeVarint(value))
        }

        fun bytes(field: Int, value: ByteArray) = apply {
            output.write(encodeVarint(field shl 3 or 2))
            output.write(encodeVarint(value.size))
            output.write(value)
        }

        fun bytes(field: Int, value: Proto) = bytes(field, value.toByteArray())

        fun string(field: Int, value: String) = bytes(field, value.toByteArray(Charsets.UTF_8))

        fun toByteArray(): ByteArray = output.toByteArray()

        companion object {
            fun encodeVarint(value: Int): ByteArray {
                val bytes = ByteArrayOutputStream()
                // Negative values are written as unsigned 32-bit, so -1 gives FF FF FF FF 0F, five
                // bytes; standard protobuf writes a negative int32 sign-extended to 64 bits, as
                // ten bytes.
                var rest = value.toLong() and 0xFFFFFFFFL
                while (rest >= 0x80) {
                    bytes.write(((rest and 0x7F) or 0x80).toInt())
                    rest = rest ushr 7
                }
                bytes.write(rest.toInt())
                return bytes.toByteArray()
            }

            // Varints are read into an Int, and Kotlin's shl uses only the low five bits of the
            // shift, so a sixth byte at shift 35 lands at bit 3; standard protobuf varints carry
            // up to 64 bits.
            fun readVarint(next: () -> Int): Int {
                var result = 0
                var shift = 0
                while (true) {
                    val byte = next()
                    result = result or ((byte and 0x7F) shl shift)
                    if (byte and 0x80 == 0) return result
                    shift += 7
                }
            }
        }
    }

    private fun parse(data: ByteArray): Map<Int, Any> {
        val fields = mutableMapOf<Int, Any>()
        var position = 0
        val next = { data[position++].toInt() and 0xFF }
        while (position < data.size) {
            val key = Proto.readVarint(next)
            // Only wire types 0 (varint) and 2 (length-delimited) are read; protobuf also defines
            // types 1 (fixed64) and 5 (fixed32), which standard parsers accept. Here any other
            // type throws, and serve's runCatching then ends the session and closes the socket.
            when (key and 7) {
                0 -> fields[key ushr 3] = Proto.readVarint(next)
                2 -> {
                    val length = Proto.readVarint(next)
                    fields[key ushr 3] = data.copyOfRange(position, position + length)
                    position += length
                }
                else -> error("Type protobuf non pris en charge")
            }
        }
        return fields
    }

    private fun Map<Int, Any>.has(field: Int) = containsKey(field)
    private fun Map<Int, Any>.bytes(field: Int) = get(field) as? ByteArray ?: ByteArray(0)
    private fun Map<Int, Any>.varint(field: Int) = get(field) as? Int ?: 0

    private fun BigInteger.unsignedBytes(): ByteArray = toByteArray().let {
        if (it.size > 1 && it[0] == 0.toByte()) it.copyOfRange(1, it.size) else it
    }

    private fun fingerprint(certificate: X509Certificate) =
        MessageDigest.getInstance("SHA-256").digest(certificate.encoded).joinToString("") { "%02x".format(it) }

    companion object {
        const val PAIRING_PORT = 6467
        const val REMOTE_PORT = 6466
        private const val SERVICE_TYPE = "_androidtvremote2._tcp"
        private const val STATUS_OK = 200
        private const val STATUS_BAD_SECRET = 402
        private const val HEXADECIMAL = 3
        private const val DAY = 24 * 60 * 60 * 1000L
        private val PASSWORD = "stand-in-box".toCharArray()
    }
}

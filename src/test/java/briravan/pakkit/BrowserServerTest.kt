/*
 * Runs a LocalHttpServer bound to loopback and talks to it over real sockets on port 8787. Before
 * each test, Receiving is started for a fixed owner object and the server is started; after each
 * test, both are ended. The http helper writes a hand-built HTTP/1.1 request and splits the reply
 * into status, head and body. The BrowserAccess callback copies each connect request into
 * Receiving's state, where approved() and the watch screen answer it. The last two tests call the
 * inspection, protocol and credential rules directly, without the server.
 */
package briravan.pakkit

import briravan.pakkit.apk.Apk
import briravan.pakkit.apk.PackageInspector
import briravan.pakkit.apk.UserMessage
import briravan.pakkit.data.PackageStore
import briravan.pakkit.transfer.BrowserAccess
import briravan.pakkit.transfer.HttpProtocol
import briravan.pakkit.transfer.LocalHttpServer
import briravan.pakkit.transfer.Receiving
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Sent as the Host header and, for POSTs, as the Origin. The authority rules below accept only
 * this exact address and port.
 */
private const val HERE = "127.0.0.1:8787"
/**
 * A mobile browser's user agent, sent with every request; the label rules below expect it to
 * become the label shown on the watch prompt.
 */
private const val CHROME = "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0 Mobile Safari/537.36"

/** Jobs 6 to 8: the page, connecting a browser and sending an APK, over real sockets on loopback. */
@RunWith(RobolectricTestRunner::class)
class BrowserServerTest {
    @get:Rule val watch = Watch()
    /**
     * One object stands for this test's receiving session and is passed to every Receiving call
     * and to the server.
     */
    private val owner = Any()
    /**
     * Each connect request the server raises is stored in Receiving's state as browserRequest. The
     * waits and the watch's answers read it from there.
     */
    private val access = BrowserAccess { request -> Receiving.update(owner) { it.copy(browserRequest = request) } }
    private lateinit var server: LocalHttpServer

    class Reply(val status: Int, val head: String, val body: String) {
        /**
         * Parsed on each access, so reading json from a body that is not JSON throws.
         */
        val json get() = JSONObject(body)
    }

    /** Joins the server as ReceiveService.open() does, on the loopback address. */
    @Before
    fun open() {
        Receiving.begin(owner, access)
        server = LocalHttpServer(context, InetAddress.getByName("127.0.0.1"), owner, access).apply { start() }
    }

    @After
    fun close() {
        server.close()
        Receiving.end(owner, "Receiving stopped")
    }

    /**
     * By default only POSTs carry the watch's Origin. Content-Length comes from length, which can
     * be set to differ from the real body, and write can be replaced to control when the body
     * bytes go out.
     */
    private fun http(
        method: String, path: String, credential: String? = null, host: String = HERE,
        origin: String? = "http://$HERE".takeIf { method == "POST" }, body: ByteArray? = null,
        length: Int = body?.size ?: 0, write: (OutputStream) -> Unit = { out -> body?.let(out::write) },
    ): Reply = Socket("127.0.0.1", 8787).use { socket ->
        socket.soTimeout = 20_000
        // Header names are written in mixed case; the parse test shows that the server keys them
        // in lower case.
        val head = StringBuilder("$method $path HTTP/1.1\r\nHost: $host\r\nUser-Agent: $CHROME\r\n")
        origin?.let { head.append("Origin: $it\r\n") }
        credential?.let { head.append("Authorization: Bearer $it\r\n") }
        // Content-Length is sent only when there is a body, even an empty one, and uses length, so
        // a request can promise more bytes than it sends.
        if (body != null) head.append("Content-Type: application/octet-stream\r\nContent-Length: $length\r\n")
        // Inside apply, write(this) calls the write parameter with the socket's stream; a local
        // function type takes precedence over the stream's own write methods.
        socket.getOutputStream().apply { write(head.append("\r\n").toString().toByteArray()); write(this); flush() }
        // Ending the output signals end of stream, so a body shorter than its Content-Length
        // reaches the server as a connection that ended early.
        socket.shutdownOutput()
        // readBytes returns only when the server closes the connection, so each reply must end
        // with a close; the 20-second timeout bounds a hang.
        val reply = socket.getInputStream().readBytes().toString(Charsets.UTF_8)
        // The status is the three characters after the first space: "HTTP/1.1 403 Forbidden" gives
        // 403. The head ends at the first blank line, and the body is everything after it.
        Reply(reply.substringAfter(' ').take(3).toInt(), reply.substringBefore("\r\n\r\n"), reply.substringAfter("\r\n\r\n"))
    }

    /** Connects a browser and approves it on the watch, returning its credential. */
    private fun approved(): String {
        val credential = http("POST", "/api/connect").json.getString("credential")
        waitFor("the request") { Receiving.state.browserRequest != null }
        // Answers yes, as the Allow button does, so the credential returned below is approved.
        Receiving.answerBrowser(Receiving.state.browserRequest!!.id, true)
        return credential
    }

    @Test
    fun thePageLoadsFromTheWatchAddressOnly() {
        for ((path, type, asset) in listOf(
            Triple("/", "text/html", "web/index.html"), Triple("/style.css", "text/css", "web/style.css"),
            Triple("/app.js", "text/javascript", "web/app.js"), Triple("/privacy.txt", "text/plain", "legal/privacy.txt"),
            Triple("/licenses.txt", "text/plain", "legal/licenses.txt"),
        )) {
            val reply = http("GET", path)
            // Every page asset must come back as 200 with its exact content type and UTF-8
            // charset, byte for byte equal to the asset.
            assertEquals(path, 200, reply.status)
            assertTrue(path, reply.head.contains("Content-Type: $type; charset=utf-8"))
            assertEquals(context.assets.open(asset).use { it.readBytes().toString(Charsets.UTF_8) }, reply.body)
        }
        // A Host with another name, or the same address on another port, is refused even for the
        // public page.
        assertEquals(403, http("GET", "/", host = "pakkit.example:8787").status)
        assertEquals(403, http("GET", "/", host = "127.0.0.1:8788").status)
        // An approved credential is used, so the 404 comes from the missing path and not from a
        // refusal.
        assertEquals(404, http("GET", "/missing", credential = approved()).status)
    }

    @Test
    fun aBrowserAsksToConnectAndTheWatchAnswers() {
        val first = http("POST", "/api/connect").json
        assertEquals("pending", first.getString("connection"))
        val credential = first.getString("credential")
        // Until the watch answers, the credential cannot read the status.
        assertEquals(403, http("GET", "/api/status", credential).status)
        // While one request is pending, a second connect is told the watch is busy.
        assertEquals("busy", http("POST", "/api/connect").json.getString("connection"))

        val screen = watch.launch()
        waitFor("the request") { screen.shows("Connect browser?") }
        assertTrue(screen.shows("Chrome on Android"))
        assertTrue(screen.shows("127.0.0.1"))
        screen.tap("Allow")
        // Posting connect again with the same credential reports that request's current answer.
        assertEquals("approved", http("POST", "/api/connect", credential).json.getString("connection"))
        assertEquals("waiting", http("GET", "/api/status", credential).json.getString("state"))

        val second = http("POST", "/api/connect").json.getString("credential")
        waitFor("the second request") { screen.shows("Connect browser?") }
        screen.tap("Not now")
        assertEquals("denied", http("POST", "/api/connect", second).json.getString("connection"))
        // After a denial, retry starts a new pending request with a credential different from the
        // denied one.
        val retried = http("POST", "/api/retry", second).json
        assertEquals("pending", retried.getString("connection"))
        assertTrue(retried.getString("credential") != second)
    }

    @Test
    fun requestsWithoutTheWatchOriginOrApprovalAreRefused() {
        // Both a POST without an Origin and a POST from another origin are refused.
        assertEquals(403, http("POST", "/api/connect", origin = null).status)
        assertEquals(403, http("POST", "/api/connect", origin = "http://pakkit.example:8787").status)
        val status = http("GET", "/api/status")
        assertEquals(403, status.status)
        // Even a refusal answers in JSON, saying the connection is unknown.
        assertEquals("unknown", status.json.getString("connection"))
        assertEquals(403, http("POST", "/api/upload", body = testApk("sample.apk").readBytes()).status)
        // None of the refused requests reached the watch as a connect request.
        assertNull(Receiving.state.browserRequest)
    }

    @Test
    fun anApprovedUploadIsCheckedAndStaged() {
        val credential = approved()
        val bytes = testApk("sample.apk").readBytes()
        val half = bytes.size / 2
        // The writer sends half the APK, flushes, and waits until Receiving reports exactly that
        // many bytes of the full total before sending the rest. This proves that progress is
        // published while the body is still arriving.
        val reply = http("POST", "/api/upload", credential, body = bytes) { out ->
            out.write(bytes, 0, half)
            out.flush()
            waitFor("the progress") { Receiving.state.received == half.toLong() && Receiving.state.total == bytes.size.toLong() }
            out.write(bytes, half, bytes.size - half)
        }
        assertEquals(reply.body, 200, reply.status)
        assertEquals("Sample Watch App", reply.json.getString("label"))
        // The upload must leave exactly one pending app in the store, with the package details
        // read from the APK.
        val pending = PackageStore(context).pending()!!
        assertEquals("briravan.sample", pending.apk.packageName)
        assertEquals("2.1", pending.apk.version)
        assertTrue(pending.apk.wear)
        // The expected digest, as lowercase hex with two digits per byte, must equal the one
        // recorded for the staged file.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        assertEquals(sha, pending.apk.sha256)
        val status = http("GET", "/api/status", credential).json
        assertEquals("ready", status.getString("state"))
        assertEquals("Sample Watch App", status.getString("label"))
        assertTrue(watch.launch().shows("Ready to install"))

        // A second upload while an app is pending is refused with 409.
        val again = http("POST", "/api/upload", credential, body = bytes)
        assertEquals(409, again.status)
    }

    @Test
    fun uploadsThatFailTheChecksAreDropped() {
        val credential = approved()
        // A valid zip that holds only a classes.dex entry, so it opens as an archive but is not an
        // APK.
        val notApk = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("classes.dex")); it.write(1) }
        }.toByteArray()
        val sample = testApk("sample.apk").readBytes()
        for ((body, length, message) in listOf(
            Triple(ByteArray(0), 0, "This file is empty. Choose another APK."),
            Triple(notApk, notApk.size, "This file is not an Android APK."),
            // The platform's parser already refuses an APK without a v2 signature.
            Triple(testApk("unsigned.apk").readBytes(), -1, "This file can’t be opened. Choose a complete APK."),
            Triple(sample.copyOf(100), sample.size, "Your app didn’t arrive. Choose the file and try again."),
        )) {
            // A length of −1 means the body's real size. The truncated case promises the full
            // sample size but sends 100 bytes, so the server sees the upload end early.
            val reply = http("POST", "/api/upload", credential, body = body, length = if (length < 0) body.size else length)
            assertEquals(message, 400, reply.status)
            assertEquals(message, reply.json.getString("error"))
            assertNull(PackageStore(context).pending())
            // After every refusal the packages folder must be empty, so no partial or refused file
            // is kept.
            assertEquals(emptyList<String>(), File(context.filesDir, "packages").list()!!.toList())
        }
    }

    @Test
    fun watchAndSpaceRules() {
        val apk = Apk("A", "a.b", "1", 30, 10, "00", setOf("arm64-v8a"), true)
        fun refusal(block: () -> Unit) = assertThrows(UserMessage::class.java, block).message
        assertEquals(
            "This app needs a newer version of Android. Check your watch for updates.",
            refusal { PackageInspector.checkForWatch(apk.copy(minSdk = 36, abis = setOf("mips")), 35, setOf("x86_64")) },
        )
        assertEquals(
            "This version doesn’t work on your watch. Try a version made for it.",
            refusal { PackageInspector.checkForWatch(apk, 35, setOf("x86_64", "armeabi-v7a")) },
        )
        PackageInspector.checkForWatch(apk, 30, setOf("armeabi-v7a", "arm64-v8a"))
        // An app with no native ABIs passes whatever ABIs the watch supports.
        PackageInspector.checkForWatch(apk.copy(abis = emptySet()), 30, setOf("x86_64"))
        PackageInspector.requireSpace(10, 10)
        // Exactly enough space passes (10 of 10). One byte too many (11 of 10) and an empty upload
        // (0) are both refused.
        for ((bytes, free) in listOf(11L to 10L, 0L to 10L)) {
            assertEquals("Free more storage on your watch, then try again.", refusal { PackageInspector.requireSpace(bytes, free) })
        }
    }

    @Test
    fun protocolAndBrowserRules() {
        // The test texts use bare newlines; each is turned into CRLF before parsing.
        val parse = { text: String -> HttpProtocol.read(text.replace("\n", "\r\n").byteInputStream()) }
        val request = parse("POST /api/upload HTTP/1.1\nHost: $HERE\nContent-Length: 5\n\n")
        assertEquals("POST", request.method)
        // Header names come back in lower case, keyed without their values' case changed.
        assertEquals(mapOf("host" to HERE, "content-length" to "5"), request.headers)
        // Refused: HTTP/1.0, methods other than GET and POST, a path starting with two slashes, a
        // header name with a space, a Host repeated in different case, and chunked bodies.
        for (bad in listOf("GET / HTTP/1.0\n\n", "PUT / HTTP/1.1\n\n", "GET //x HTTP/1.1\n\n", "GET / HTTP/1.1\nBad Name: x\n\n",
            "GET / HTTP/1.1\nHost: a\nhost: b\n\n", "POST / HTTP/1.1\nTransfer-Encoding: chunked\n\n")) {
            assertThrows(bad, IllegalArgumentException::class.java) { parse(bad) }
        }
        val v6 = InetAddress.getByName("fe80::1")
        // An IPv6 address must appear in brackets with its port to match.
        assertTrue(HttpProtocol.sameAuthority("[fe80::1]:8787", v6, 8787))
        assertTrue(HttpProtocol.sameAuthority(HERE, InetAddress.getByName("127.0.0.1"), 8787))
        // Refused: a missing port, the wrong port, a name instead of the address, extra
        // characters, user info, and a trailing path.
        for (other in listOf("127.0.0.1", "127.0.0.1:80", "localhost:8787", "127.0.0.01x:8787", "user@127.0.0.1:8787", "127.0.0.1:8787/x")) {
            assertFalse(other, HttpProtocol.sameAuthority(other, InetAddress.getByName("127.0.0.1"), 8787))
        }

        // 43 characters, all A except a final underscore; this is the only shape the credential
        // rule accepts here.
        val token = "A".repeat(42) + "_"
        assertEquals(token, BrowserAccess.credential("Bearer $token"))
        // One character too many, another scheme, a trailing padding sign, and a missing header
        // all give no credential.
        for (bad in listOf("Bearer ${token}x", "Basic $token", "Bearer ${token.dropLast(1)}=", null)) assertNull(BrowserAccess.credential(bad))
        for ((agent, label) in listOf(
            CHROME to "Chrome on Android",
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 Chrome/131.0 Safari/537.36 Edg/131.0" to "Edge on Windows",
            "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 CriOS/131.0 Mobile Safari/604.1" to "Chrome on iOS",
            "Mozilla/5.0 (iPad; CPU OS 17_0 like Mac OS X) AppleWebKit/605.1.15 Version/17.0 Safari/604.1" to "Safari on iOS",
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 14.0; rv:133.0) Gecko/20100101 Firefox/133.0" to "Firefox on Mac",
            "curl/8.0" to "Browser",
        )) assertEquals(label, BrowserAccess.label(agent))
    }
}

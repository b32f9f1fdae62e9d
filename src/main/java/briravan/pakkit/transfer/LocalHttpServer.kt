/*
 * A single-address HTTP server through which a browser sends an app package to the watch. start()
 * runs an accept loop on its own thread and hands each connection to a small worker pool. handle()
 * parses one request, checks the Host header, serves static assets, requires a matching Origin on
 * POSTs and admits API calls only from browsers that BrowserAccess has approved. upload() streams
 * the body into a file, inspects it and stages it in PackageStore, reporting progress through
 * Receiving. close() sets a shared closed flag under commitLock, and once it is set no package is
 * staged and no progress update is published.
 */
package briravan.pakkit.transfer

import android.content.Context
import android.os.Build
import android.os.PowerManager
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import briravan.pakkit.apk.ApkRules
import briravan.pakkit.apk.InstallState
import briravan.pakkit.apk.PackageInspector
import briravan.pakkit.apk.PendingApk
import briravan.pakkit.apk.UserMessage
import briravan.pakkit.apk.userMessage
import briravan.pakkit.data.PackageStore
import org.json.JSONObject

/**
 * Serves the transfer page, a few JSON endpoints and the upload endpoint to a browser.
 * The listener is bound to the single address it is given.
 */
class LocalHttpServer(
    private val context: Context,
    private val address: InetAddress,
    private val owner: Any,
    private val access: BrowserAccess = BrowserAccess(),
) : Closeable {
    private val store = PackageStore(context)
    /**
     * Binding happens in the constructor, so creating the server throws if the port is taken. The
     * socket is closed before the error is rethrown, and the backlog of 4 limits connections
     * waiting to be accepted.
     */
    private val listener = ServerSocket().apply {
        try {
            reuseAddress = true
            bind(InetSocketAddress(address, PORT), 4)
        } catch (error: Exception) {
            runCatching { close() }
            throw error
        }
    }
    /**
     * At most two requests run at once and four more can wait. Any further connection is rejected
     * in start() and closed without a response.
     */
    private val workers = ThreadPoolExecutor(
        2,
        2,
        0,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(4),
    )
    /**
     * Holds the sockets handed to workers so that close() can close them and end blocked reads.
     */
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    /**
     * Limits the server to one upload at a time across both workers. A second upload is answered
     * with 409.
     */
    private val uploading = AtomicBoolean(false)
    /**
     * Set once by close(). It is read by the accept loop, by handle() and before staging.
     */
    private val closed = AtomicBoolean(false)
    private val commitLock = Any()
    /**
     * Drops an IPv6 zone suffix and adds brackets so the host forms a URL authority. For example,
     * fe80::1%wlan0 becomes [fe80::1].
     */
    private val host = address.hostAddress.orEmpty().substringBefore('%')
        .let { if (address is Inet6Address) "[$it]" else it }
    private val authority = "$host:${listener.localPort}"
    val url = "http://$authority/"

    /**
     * Each call starts another accept thread on the same listener.
     */
    fun start() {
        thread(name = "pakkit-http", start = true) {
            while (!closed.get()) {
                val client = try {
                    listener.accept()
                } catch (_: IOException) {
                    // accept() throws once close() has closed the listener, which ends the loop.
                    return@thread
                }
                client.soTimeout = 15_000
                sockets.add(client)
                // The flag is checked again after the socket is registered. If close() swept the
                // set between accept and add, it missed this socket, so the socket is closed here.
                if (closed.get()) {
                    sockets.remove(client)
                    client.close()
                    return@thread
                }
                try {
                    workers.execute {
                        try {
                            // use() closes the socket after the single response is written.
                            client.use(::handle)
                        } finally {
                            sockets.remove(client)
                        }
                    }
                } catch (_: RejectedExecutionException) {
                    sockets.remove(client)
                    client.close()
                }
            }
        }
    }

    private fun handle(socket: Socket) {
        val response = Response(socket)
        try {
            val input = BufferedInputStream(socket.getInputStream(), 8 * 1_024)
            // The headers get 5 s; the body read that follows gets 15 s.
            socket.soTimeout = 5_000
            val request = HttpProtocol.read(input)
            socket.soTimeout = 15_000
            if (closed.get())
                throw UserMessage("Receiving has stopped. Open Pakkit to start again.")
            // Only requests addressed to this server's own authority are served.
            if (!HttpProtocol.sameAuthority(request.headers["host"], address, PORT)) {
                response.error(403, "Open the address shown on your watch.")
                return
            }
            // Assets are served after the Host check but without any Origin or credential check.
            if (request.method == "GET" && request.path in ASSETS) {
                val (resource, type) = ASSETS.getValue(request.path)
                response.send(200, type, context.assets.open(resource).use { it.readBytes() })
                return
            }
            // Only POSTs need a matching Origin. GET /api/status relies on the credential alone.
            if (request.method == "POST" && !validOrigin(request.headers["origin"])) {
                response.error(403, "Open the address shown on your watch to send an app.")
                return
            }
            val credential = BrowserAccess.credential(request.headers["authorization"])
            // Connect and retry are the only API calls allowed before approval. Retry resets the
            // credential through access.retry and then connects as usual.
            if (request.method == "POST" && request.path in setOf("/api/connect", "/api/retry")) {
                if (request.path == "/api/retry") access.retry(credential)
                val connection = access.connect(
                    credential,
                    BrowserAccess.label(request.headers["user-agent"].orEmpty()),
                    socket.inetAddress.hostAddress.orEmpty(),
                )
                response.json(
                    200,
                    JSONObject().put("connection", connection.state.name.lowercase())
                        .apply { connection.credential?.let { put("credential", it) } },
                )
                return
            }
            // Every other route needs an APPROVED browser. Otherwise the current state is returned
            // with 403 so the page can show it.
            val browser = access.state(credential)
            if (browser != BrowserAccess.State.APPROVED) {
                response.json(403, JSONObject().put("connection", browser.name.lowercase()))
                return
            }
            when {
                request.method == "GET" && request.path == "/api/status" -> response.json(200, status())
                request.method == "POST" && request.path == "/api/upload" -> upload(request, input, response)
                else -> response.error(404, "Not found")
            }
        } catch (error: Exception) {
            // A failure becomes a 400 carrying a user message, unless a response was already
            // started. runCatching covers a socket that has already failed.
            if (!response.sent)
                runCatching { response.error(400, error.userMessage("Your app didn’t arrive. Choose the file and try again.")) }
        }
    }

    private fun validOrigin(origin: String?) = origin != null && origin.startsWith("http://") &&
        HttpProtocol.sameAuthority(origin.removePrefix("http://"), address, PORT)

    /**
     * A pending package's state and detail take priority over the live values. "waiting" is sent
     * when nothing is pending, and connection is always "approved" because only approved browsers
     * reach this call.
     */
    private fun status(): JSONObject {
        val pending = store.pending()
        val live = Receiving.state
        return JSONObject()
            .put("state", pending?.state?.wireValue ?: "waiting")
            .put("detail", pending?.detail ?: live.detail)
            .put("label", pending?.apk?.label.orEmpty())
            .put("received", live.received)
            .put("total", live.total)
            .put("connection", "approved")
    }

    private fun upload(request: HttpProtocol.Request, input: InputStream, response: Response) {
        // The length is read before the flag is claimed, so a bad length throws without leaving
        // uploading set.
        val expected = HttpProtocol.uploadLength(request.headers)
        if (!uploading.compareAndSet(false, true)) {
            response.error(409, "A transfer is already in progress.")
            return
        }
        var partial: File? = null
        // A partial wake lock keeps the CPU running during the transfer. It is acquired only after
        // the space check passes.
        val wake = context.getSystemService(PowerManager::class.java).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "pakkit:upload",
        )
        try {
            // Finished (installed or failed) leftovers are dismissed so a new transfer can start;
            // anything else still pending blocks it.
            store.pending()?.takeIf { it.state in setOf(InstallState.INSTALLED, InstallState.FAILED) }
                ?.let { store.dismiss(it.id) }
            // Any pending package that is neither installed nor failed blocks a new upload.
            if (store.pending() != null) {
                response.error(409, "Finish with the app on your watch before sending another.")
                return
            }
            // The free-space check fails before any file is created.
            PackageInspector.requireSpace(expected, PackageInspector.free(context))
            wake.acquire()
            try {
                val id = UUID.randomUUID().toString()

                // partial records the file so that a failure deletes it.
                val file = store.file(id).also { partial = it }
                updateLive { it.copy(detail = "Your app is on its way…", received = 0, total = expected) }
                // The body is copied and hashed in one pass, and each byte count reported by
                // UploadBody updates the live received value.
                val (_, digest) = file.outputStream().use { output ->
                    val body = UploadBody(input, expected) { bytes ->
                        updateLive { it.copy(received = bytes) }
                    }
                    ApkRules.copyAndHash(body, output)
                }
                updateLive { it.copy(detail = "Getting your app ready…") }
                val apk = PackageInspector.inspect(context, file, digest)
                // The package is checked against this device's SDK level and supported ABIs.
                PackageInspector.checkForWatch(apk, Build.VERSION.SDK_INT, Build.SUPPORTED_ABIS.toSet())
                // Checking for shutdown and staging under the same lock as close() means nothing is
                // staged once the server is closed.
                synchronized(commitLock) {
                    if (closed.get())
                        throw UserMessage("Receiving has stopped. Start again to send this app.")
                    store.stage(PendingApk(id, System.currentTimeMillis(), apk))
                    // Clearing partial after staging keeps the catch block from deleting a staged
                    // file.
                    partial = null
                }
                updateLive { it.copy(detail = "Ready to install") }
                response.json(200, JSONObject().put("label", apk.label).put("state", "ready"))
            } finally {
                wake.release()
            }
        } catch (error: Throwable) {
            // The error is rethrown so that handle() reports it as a 400.
            partial?.delete()
            throw error
        } finally {
            // The flag and the live progress are reset however the upload ends. The detail
            // reflects whether a package is now pending.
            uploading.set(false)
            updateLive {
                it.copy(
                    detail = if (store.pending() == null) "Ready to receive" else "Ready to install",
                    received = 0,
                    total = 0,
                )
            }
        }
    }

    /**
     * Runs under commitLock, so no progress is published after close(). owner is passed along to
     * Receiving.
     */
    private fun updateLive(change: (Receiving.State) -> Receiving.State) {
        synchronized(commitLock) { if (!closed.get()) Receiving.update(owner, change) }
    }

    override fun close() {
        // Setting the flag under commitLock waits for any staging in progress. Later calls return
        // at once.
        synchronized(commitLock) { if (!closed.compareAndSet(false, true)) return }
        try {
            // Closing the listener stops new connections; open ones are closed afterwards.
            listener.close()
        } finally {
            // Closing the open sockets ends workers blocked on reads. shutdownNow() interrupts the
            // running tasks and drops queued ones.
            sockets.forEach { runCatching { it.close() } }
            workers.shutdownNow()
        }
    }

    /**
     * Writes one complete response to the socket.
     */
    private class Response(private val socket: Socket) {
        var sent = false
            private set

        fun error(status: Int, message: String) =
            json(status, JSONObject().put("error", message))

        fun json(status: Int, value: JSONObject) =
            send(status, "application/json; charset=utf-8", value.toString().toByteArray())

        fun send(status: Int, type: String, bytes: ByteArray) {
            // sent is set before writing, so a write that fails partway is not followed by an
            // error response.
            sent = true
            // Any status not listed is sent with the reason "Error".
            val reason = when (status) {
                200 -> "OK"
                400 -> "Bad Request"
                403 -> "Forbidden"
                404 -> "Not Found"
                409 -> "Conflict"
                else -> "Error"
            }
            // Connection: close matches the one-request-per-socket handling. The CSP limits the
            // page to its own scripts, styles and connections.
            val header =
                "HTTP/1.1 $status $reason\r\n" +
                    "Content-Type: $type\r\n" +
                    "Content-Length: ${bytes.size}\r\n" +
                    "Connection: close\r\n" +
                    "Cache-Control: no-store\r\n" +
                    "X-Content-Type-Options: nosniff\r\n" +
                    "Referrer-Policy: no-referrer\r\n" +
                    "Content-Security-Policy: default-src 'none'; " +
                    "script-src 'self'; style-src 'self'; img-src 'self' data:; " +
                    "connect-src 'self'; frame-ancestors 'none'; " +
                    "base-uri 'none'; form-action 'none'\r\n" +
                    "\r\n"
            with(socket.getOutputStream()) {
                write(header.toByteArray(Charsets.US_ASCII))
                write(bytes)
                flush()
            }
        }
    }

    companion object {
        const val PORT = 8787
        /**
         * Maps each request path to an asset file and its content type.
         */
        private val ASSETS = mapOf(
            "/" to ("web/index.html" to "text/html; charset=utf-8"),
            "/style.css" to ("web/style.css" to "text/css; charset=utf-8"),
            "/app.js" to ("web/app.js" to "text/javascript; charset=utf-8"),
            "/privacy.txt" to ("legal/privacy.txt" to "text/plain; charset=utf-8"),
            "/licenses.txt" to ("legal/licenses.txt" to "text/plain; charset=utf-8"),
        )
    }
}

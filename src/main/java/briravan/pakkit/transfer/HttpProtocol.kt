/*
 * Parses one HTTP/1.1 request head from a socket stream and checks it against fixed limits,
 * throwing IllegalArgumentException on any violation. The body is left unread in the stream. The
 * other helpers check a Host header against the server's literal address and port, and read the
 * length of an APK upload.
 */
package briravan.pakkit.transfer

import java.io.InputStream
import java.net.InetAddress
import java.net.URI
import briravan.pakkit.apk.UserMessage

/** Minimal HTTP/1.1 request parsing and checks. */
object HttpProtocol {
    data class Request(val method: String, val path: String, val headers: Map<String, String>)

    fun read(input: InputStream, clock: () -> Long = System::nanoTime): Request {
        val started = clock(); var bytes = 0
        fun line(): String {
            val value = StringBuilder()
            while (true) {
                // 5_000_000_000 ns is a five-second budget for the whole head, measured from the
                // start of the request line, not per line.
                if (clock() - started > 5_000_000_000L) throw IllegalArgumentException("Request headers stalled")
                val next = input.read()
                if (next < 0 || ++bytes > 8192) throw IllegalArgumentException("Invalid request headers")
                if (next == '\r'.code) {
                    // A CR must be followed by LF, otherwise require throws. The LF also counts
                    // toward the 8192-byte limit.
                    require(input.read() == '\n'.code); bytes++
                    return value.toString()
                }
                if (next in 32..126 && value.length < 4096) value.append(next.toChar()) else throw IllegalArgumentException("Invalid request headers")
            }
        }
        val parts = line().split(' ')
        /**
         * Splitting on single spaces means an extra space creates an empty part and fails the size
         * check, and a path starting with "//" is refused.
         */
        require(parts.size == 3 && parts[2] == "HTTP/1.1" && parts[0] in setOf("GET", "POST") && parts[1].startsWith('/') && !parts[1].startsWith("//"))
        val headers = linkedMapOf<String, String>()
        while (true) {
            val headerLine = line(); if (headerLine.isEmpty()) break
            val separator = headerLine.indexOf(':'); require(separator > 0); val name = headerLine.substring(0, separator).lowercase()
            // Names are lowercased before the duplicate check, so "Host" and "host" together are
            // rejected.
            require(name.matches(Regex("[a-z0-9!#$%&'*+.^_`|~-]+")) && name !in headers); headers[name] = headerLine.substring(separator + 1).trim()
        }
        /**
         * Bodies are only framed by Content-Length, so chunked encoding and Expect handshakes are
         * refused.
         */
        require("transfer-encoding" !in headers && "expect" !in headers)
        return Request(parts[0], parts[1], headers)
    }

    fun sameAuthority(authority: String?, address: InetAddress, port: Int): Boolean = runCatching {
        if (authority == null) return false
        // The authority must be exactly host:port. A missing port gives uri.port -1, which fails
        // unless port is -1.
        val uri = URI("http://$authority"); if (uri.rawUserInfo != null || !uri.rawPath.isNullOrEmpty() || uri.rawQuery != null || uri.rawFragment != null || uri.port != port) return false
        val host = uri.host?.removeSurrounding("[", "]") ?: return false
        val candidate = if (':' in host && host.matches(Regex("[0-9a-fA-F:.]+"))) InetAddress.getByName(host)
        else host.split('.').takeIf { parts -> parts.size == 4 && parts.all { part -> part.isNotEmpty() && part.all(Char::isDigit) && (part.toIntOrNull() ?: -1) in 0..255 } }
            ?.let { InetAddress.getByAddress(it.map(String::toInt).map(Int::toByte).toByteArray()) }
        // Any parsing exception inside runCatching makes the result false.
        candidate == address
    }.getOrDefault(false)

    fun uploadLength(headers: Map<String, String>): Long {
        require(headers["content-type"] == "application/octet-stream") { "Send a complete APK" }
        val raw = headers["content-length"] ?: throw IllegalStateException("Content length required")
        // Digits only, so "+5" or " 5" fail. A digit string too long for a Long makes toLongOrNull
        // return null.
        require(raw.matches(Regex("[0-9]+"))) { "Invalid content length" }
        val length = raw.toLongOrNull() ?: throw IllegalStateException("Invalid content length")
        // A zero length is reported to the user as an empty file rather than as a protocol error.
        if (length <= 0) throw UserMessage("This file is empty. Choose another APK."); return length
    }
}

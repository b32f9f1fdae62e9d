/*
 * Issues browser credentials and records an approval decision for each one, all guarded by the
 * instance lock. A new browser gets a random 32-byte token that starts as PENDING and fills the
 * single pending slot, and the callback is told about the request. answer settles that slot by
 * request id and clears it. retry forgets a denied token so that the next connect issues a fresh
 * one. close drops every decision. The companion reads bearer tokens from headers and builds
 * readable labels from user-agent strings.
 */
package briravan.pakkit.transfer

import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

/**
 * Tracks browser credentials and their approval state. Only one connection request can be
 * pending at a time; denied credentials may be retried.
 */
class BrowserAccess(private val changed: (Request?) -> Unit = {}) {
    enum class State { APPROVED, PENDING, DENIED, BUSY, UNKNOWN }
    data class Connection(val state: State, val credential: String? = null)
    data class Request(val id: String, val label: String, val address: String)
    private var pending: Pair<String, Request>? = null
    private val decisions = mutableMapOf<String, State>()

    @Synchronized fun state(credential: String?): State = credential?.let { decisions[it] } ?: State.UNKNOWN

    @Synchronized fun connect(credential: String?, label: String, address: String): Connection {
        // A recognised credential gets its stored state back without the token value, while null
        // or unrecognised credentials fall through to issuing a new one.
        state(credential).takeIf { it != State.UNKNOWN }?.let { return Connection(it) }
        if (pending != null) return Connection(State.BUSY)
        val value = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
        val request = Request(UUID.randomUUID().toString(), label, address)
        decisions[value] = State.PENDING
        pending = value to request
        changed(request)
        return Connection(State.PENDING, value)
    }

    @Synchronized fun answer(id: String, allow: Boolean): Boolean {
        val (credential, request) = pending ?: return false
        // A stale id, left from a request that close already cleared, is refused so it cannot
        // decide a newer request.
        if (request.id != id) return false
        decisions[credential] = if (allow) State.APPROVED else State.DENIED
        pending = null
        changed(null)
        return true
    }
    // Only DENIED entries are removed, which turns them back into UNKNOWN, so approved or pending
    // tokens are not affected.
    @Synchronized fun retry(credential: String?) { if (credential != null && state(credential) == State.DENIED) decisions.remove(credential) }
    @Synchronized fun close() { decisions.clear(); pending = null; changed(null) }

    companion object {
        fun credential(header: String?) = header?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{43}")) }
        fun label(agent: String): String {
            val browser = when {
                // Edge is checked first because Edge user agents also contain "Chrome" and
                // "Safari", and Chrome is checked before Safari for the same reason.
                agent.contains("Edg") -> "Edge"
                agent.contains("Firefox") -> "Firefox"
                agent.contains("Chrome") || agent.contains("CriOS") -> "Chrome"
                agent.contains("Safari") -> "Safari"
                else -> "Browser"
            }
            val device = when {
                agent.contains("Android") -> "Android"
                agent.contains("iPhone") || agent.contains("iPad") -> "iOS"
                agent.contains("Windows") -> "Windows"
                agent.contains("Macintosh") -> "Mac"
                agent.contains("Linux") -> "Linux"
                else -> null
            }
            // For example, a Firefox agent on Linux yields "Firefox on Linux", and an agent with
            // no known device yields just the browser name.
            return if (device == null) browser else browser + " on " + device
        }
    }
}

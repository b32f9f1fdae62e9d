/*
 * Holds one process-wide receive session and lets only its current owner change it. begin takes
 * ownership and resets the state; update and end are ignored for any other caller, compared by
 * identity. Each publish swaps the volatile state and posts a listener pass to the main looper,
 * dropping a still-queued pass so rapid updates coalesce into one that reads the newest state.
 */
package briravan.pakkit.transfer

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet

/** Process-wide receive state shared with observers; listeners are notified
 * on the main thread after each update. */
object Receiving {
    data class State(
        val active: Boolean = false,
        val url: String? = null,
        val detail: String = "Connect your watch and browser to the same Wi-Fi.",
        val browserRequest: BrowserAccess.Request? = null,
        val received: Long = 0,
        val total: Long = 0,
    )

    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArraySet<() -> Unit>()
    /**
     * Volatile so readers on any thread see the newest state; writes happen only inside
     * synchronized methods.
     */
    @Volatile var state = State()
        private set
    private var owner: Any? = null
    private var access: BrowserAccess? = null
    /**
     * Iterating a copy-on-write set lets listeners add or remove themselves during a pass.
     */
    private val notify = Runnable { listeners.forEach { it() } }

    fun observe(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeObserver(listener: () -> Unit) {
        listeners.remove(listener)
    }

    @Synchronized
    fun begin(owner: Any, access: BrowserAccess? = null) {
        // Replaces any earlier owner without ending its session; that owner's later update and end
        // calls are ignored.
        this.access = access
        this.owner = owner
        publish(State(active = true, detail = "Connecting to Wi-Fi…"))
    }

    @Synchronized
    fun update(owner: Any, change: (State) -> State) {
        // Identity, not equality, decides ownership.
        if (this.owner !== owner) return
        publish(change(state))
    }

    @Synchronized
    fun end(owner: Any, detail: String) {
        if (this.owner !== owner) return
        this.owner = null
        access = null
        publish(State(detail = detail))
    }

    fun answerBrowser(id: String, allow: Boolean): Boolean =
        synchronized(this) { access }?.answer(id, allow) ?: false

    private fun publish(next: State) {
        state = next
        // Coalesces bursts: ten updates before the looper runs still give one listener pass.
        main.removeCallbacks(notify)
        main.post(notify)
    }
}

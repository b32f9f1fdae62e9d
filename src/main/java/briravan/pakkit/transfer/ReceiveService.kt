/*
 * Runs a foreground service that keeps a local HTTP receiver bound to a Wi-Fi address and mirrors
 * the receive session in an ongoing notification. onStartCommand builds the notification,
 * registers the session and pending-job observers, claims the Receiving session with this service
 * as owner, then requests a Wi-Fi network; the network callback opens, reopens or closes the
 * server on the main thread as link addresses change. Session or job changes schedule a throttled
 * notification refresh. finish and onDestroy both tear down through release, and the ended flag
 * makes every later callback a no-op.
 */
package briravan.pakkit.transfer

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.wear.ongoing.OngoingActivity
import androidx.wear.ongoing.Status
import java.net.BindException
import java.net.Inet4Address
import java.net.InetAddress
import briravan.pakkit.R
import briravan.pakkit.apk.InstallState
import briravan.pakkit.data.PackageStore
import briravan.pakkit.ui.WatchActivity

/** Foreground service that runs the local receive server behind an ongoing
 * notification. It closes the server when Wi-Fi goes away and reopens it when
 * the watch reconnects. */
class ReceiveService : Service() {
    private val main = Handler(Looper.getMainLooper())
    private val connectivity by lazy { getSystemService(ConnectivityManager::class.java) }
    private var ongoing: OngoingActivity? = null
    private var notification: NotificationCompat.Builder? = null
    /**
     * Last title:text pair pushed to the notification, so a refresh that would show the same text
     * is skipped.
     */
    private var notificationState = ""
    private val store by lazy { PackageStore(this) }
    private var server: LocalHttpServer? = null
    /**
     * Network and address the current server is bound to; used to ignore repeated link callbacks
     * and to close only when this network goes away.
     */
    private var network: Network? = null
    private var address: InetAddress? = null
    /**
     * Set before requestNetwork is called, so release tries to unregister the callback even if the
     * request threw partway.
     */
    private var registered = false
    /**
     * Once true, nothing reopens the server or refreshes the notification; every posted callback
     * checks it first.
     */
    private var ended = false

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This action comes from the notification's stop button.
        if (intent?.action == STOP) {
            finish("Receiving stopped")
            return START_NOT_STICKY
        }
        // A repeated start on a running or ending service only refreshes the notification, so
        // observers and the network request are never registered twice.
        if (registered || ended) {
            scheduleNotification()
            return START_NOT_STICKY
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("receive", "App transfers", NotificationManager.IMPORTANCE_LOW),
        )
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, WatchActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, ReceiveService::class.java).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        notification = NotificationCompat.Builder(this, "receive")
            .setSmallIcon(R.drawable.pakkit_mark)
            .setContentTitle("Receiving is on")
            .setContentText("Open Pakkit to connect your browser.")
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .addAction(0, getString(R.string.watch_end_session), stop)
        // The ongoing activity wraps the same builder that updateNotification later edits, and
        // shares the NOTIFICATION id with startForeground.
        ongoing = OngoingActivity.Builder(this, NOTIFICATION, notification!!)
            .setStaticIcon(R.drawable.pakkit_mark)
            .setTouchIntent(open)
            .build()
            .also { it.apply(this) }
        startForeground(
            NOTIFICATION,
            notification!!.build(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
        )
        // Observers are added before begin so the state published by begin reaches sessionObserver
        // and triggers the first refresh.
        Receiving.observe(sessionObserver)
        store.preferences.registerOnSharedPreferenceChangeListener(reviewObserver)
        Receiving.begin(this, access)
        try {
            registered = true
            // Leaving out the internet capability lets a local-only Wi-Fi network qualify;
            // callback then drives open and close.
            connectivity.requestNetwork(
                NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(),
                callback,
            )
        } catch (error: Exception) {
            Log.w("PakkitReceive", "Cannot request Wi-Fi", error)
            finish("Can’t reach Wi-Fi. Check your watch’s connection.")
        }
        // The system will not recreate the service after killing it; receiving must be started
        // again.
        return START_NOT_STICKY
    }

    private fun scheduleNotification() {
        // At most one refresh is pending; calls within that second are dropped and the pending run
        // reads the newest state.
        if (ended || main.hasCallbacks(notificationUpdate)) return
        // Progress must not make a new notification every time.
        // Refreshing at most once a second avoids flooding the shade.
        main.postDelayed(notificationUpdate, 1_000)
    }

    /**
     * Picks text in strict priority: a browser request beats transfer progress, which beats a
     * pending install job, which beats a missing URL. For example, with total 5000 bytes and a
     * FAILED job, the title is still "Your app is on its way".
     */
    private fun updateNotification() {
        if (ended) return
        val activity = ongoing ?: return
        // Without the notification permission on Android 13 and later, nothing is pushed and
        // notificationState stays unchanged, so a later refresh can still post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val state = Receiving.state
        val job = store.pending()
        val (title, text) = when {
            state.browserRequest != null -> "Connect browser?" to "Open Pakkit to approve this browser."
            state.total > 0 -> "Your app is on its way" to "Open Pakkit to follow the transfer."
            job != null -> when (job.state) {
                InstallState.READY ->
                    "Ready to install" to "Review ${job.apk.label} on your watch."
                InstallState.CONFIRM ->
                    "Ready for your approval" to "Open Pakkit to continue."
                InstallState.INSTALLING ->
                    "Getting ready" to "Your watch will ask you to approve installation."
                InstallState.INSTALLED ->
                    "All yours." to "${job.apk.label} is ready to wear."
                InstallState.FAILED ->
                    "Couldn’t install" to "Open Pakkit to try again."
            }
            state.url == null -> "Waiting for Wi-Fi" to "Receiving will resume when your watch reconnects."
            else -> "Receiving is on" to "Open Pakkit to connect your browser."
        }
        val status = "$title:$text"
        if (notificationState == status) return
        notificationState = status
        // Edits the shared builder; activity.update then pushes the new status text.
        notification!!.setContentTitle(title).setContentText(text)
        activity.update(this, Status.forPart(Status.TextPart(text)))
    }

    private fun open(candidate: Network, localAddress: InetAddress) {
        // Drops any earlier server and resets the session URL before binding to the new address.
        close()
        network = candidate
        address = localAddress
        try {
            server = LocalHttpServer(applicationContext, localAddress, this, access).also { it.start() }
            Receiving.update(this) {
                it.copy(url = server?.url, detail = "Ready to receive")
            }
        } catch (error: Exception) {
            Log.w("PakkitReceive", "Cannot open receiver", error)
            // A failure to start the server ends the whole service, not just this network.
            finish(
                if (error is BindException) {
                    "Port 8787 is in use. Close the other receiver and try again."
                } else {
                    "Couldn’t connect. Check Wi-Fi and try again."
                },
            )
        }
    }

    /**
     * Keeps the session active but clears its URL and progress, so the notification falls back to
     * waiting for Wi-Fi.
     */
    private fun close() {
        server?.close()
        server = null
        network = null
        address = null
        Receiving.update(this) {
            it.copy(url = null, detail = "Waiting for Wi-Fi…", received = 0, total = 0)
        }
    }

    /**
     * Runs at most once; stopSelf later leads to onDestroy calling release again, where the
     * unregister is skipped because registered is false and Receiving.end is ignored because
     * ownership was already given up.
     */
    private fun finish(message: String) {
        if (ended) return
        ended = true
        release(message)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Called by the system when the foreground service hits its time limit.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        finish("Your watch paused receiving. Open Pakkit to start again.")
    }

    /**
     * A null key signals that the preferences were cleared, which can also remove the pending job.
     */
    private val reviewObserver = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == null || key == PackageStore.PENDING_KEY) main.post { scheduleNotification() }
    }
    /**
     * Kept as fields so the same instances can be removed in release.
     */
    private val sessionObserver: () -> Unit = { scheduleNotification() }
    private val notificationUpdate = Runnable { updateNotification() }

    /**
     * Stores an incoming browser request in the session, which makes the notification ask for
     * approval.
     */
    private val access = BrowserAccess { request ->
        Receiving.update(this) { it.copy(browserRequest = request) }
    }

    private fun release(message: String) {
        // Removes pending notification refreshes and posted network events of this handler so none
        // run after teardown.
        main.removeCallbacksAndMessages(null)
        Receiving.removeObserver(sessionObserver)
        store.preferences.unregisterOnSharedPreferenceChangeListener(reviewObserver)
        server?.close()
        server = null
        if (registered) {
            // Unregistering a callback that never got registered throws, so the error is
            // swallowed.
            runCatching { connectivity.unregisterNetworkCallback(callback) }
        }
        registered = false
        access.close()
        Receiving.end(this, message)
    }

    override fun onDestroy() {
        // Set here too because the system can destroy the service without finish having run.
        ended = true
        release("Receiving stopped")
        super.onDestroy()
    }

    /**
     * Network events arrive off the main thread; each handler posts to main so server, network and
     * address are only touched there.
     */
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onLinkPropertiesChanged(candidate: Network, properties: LinkProperties) {
            main.post {
                if (ended) return@post
                // Drops loopback, wildcard and multicast addresses, then takes the first IPv4
                // address, else the first non-link-local one; a list holding only an IPv6
                // link-local address yields null.
                val usable = properties.linkAddresses.map { it.address }
                    .filter { !it.isLoopbackAddress && !it.isAnyLocalAddress && !it.isMulticastAddress }
                val localAddress = usable.firstOrNull { it is Inet4Address }
                    ?: usable.firstOrNull { !it.isLinkLocalAddress }
                if (localAddress == null) {
                    if (candidate == network) close()
                    return@post
                }
                // Same network, same address and a live server means nothing changed; a new
                // address on the same network restarts the server.
                if (server != null && candidate == network && localAddress == address) return@post
                open(candidate, localAddress)
            }
        }

        override fun onLost(lost: Network) {
            // Only the network currently served matters; losing some other network is ignored.
            main.post { if (!ended && lost == network) close() }
        }

        override fun onUnavailable() {
            main.post { if (!ended) close() }
        }
    }

    companion object {
        /**
         * Shared id so startForeground and the ongoing activity refer to one notification.
         */
        private const val NOTIFICATION = 81
        const val STOP = "stop"
    }
}

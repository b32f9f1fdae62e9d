/*
 * Tests the receiving service under Robolectric by starting it through the Watch rule, then acting
 * as the system or server would. The tests feed link properties to the service's single network
 * callback, edit the shared Receiving state directly, or change the pending app in PackageStore.
 * They then check the watch screen's texts, the foreground notification, the ongoing activity and
 * the registered callbacks. The tests depend on the main looper being idled after each change,
 * because the service and screen react only to work posted there.
 */
package briravan.pakkit

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.widget.ImageView
import androidx.wear.ongoing.OngoingActivity
import briravan.pakkit.apk.InstallState
import briravan.pakkit.data.PackageStore
import briravan.pakkit.transfer.BrowserAccess
import briravan.pakkit.transfer.ReceiveService
import briravan.pakkit.transfer.Receiving
import java.net.InetAddress
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork

/** Jobs 4, 5 and 13: the receiving session, its end, and its ongoing notification. */
@RunWith(RobolectricTestRunner::class)
class ReceiveServiceTest {
    /**
     * Getters, so each use reads the system service from the current test's application.
     */
    private val notifications get() = context.getSystemService(NotificationManager::class.java)
    private val connectivity get() = context.getSystemService(ConnectivityManager::class.java)
    @get:Rule val watch = Watch()

    private fun start() = watch.receive()

    private fun launch() = watch.launch()

    /**
     * Acts as the system reporting new Wi-Fi addresses, and delivers them to the callback the
     * service registered; single() fails the test if there are zero or several callbacks.
     */
    private fun link(vararg addresses: String) {
        val properties = LinkProperties().apply {
            addresses.forEach { addLinkAddress(LinkAddress(InetAddress.getByName(it), if (':' in it) 64 else 8)) }
        }
        shadowOf(connectivity).networkCallbacks.single().onLinkPropertiesChanged(ShadowNetwork.newInstance(7), properties)
        // Runs whatever the callback posted, so the checks that follow see its effect.
        ShadowLooper.idleMainLooper()
    }

    /** The session notification after the once-a-second refresh has run. */
    private fun shown(): Pair<String?, String> {
        // Advances 1.1 s, past one refresh period, so both the notification and the ongoing status
        // reflect the latest state.
        ShadowLooper.idleMainLooper(1_100, java.util.concurrent.TimeUnit.MILLISECONDS)
        val title = shadowOf(notifications).getNotification(81).extras.getString(Notification.EXTRA_TITLE)
        // The status text is read from the Wear ongoing activity, not from the notification, so
        // both surfaces are checked.
        val status = OngoingActivity.recoverOngoingActivity(context)!!.status!!.getText(context, 0).toString()
        return title to status
    }

    @Test
    fun startReceivingRunsTheServiceAndShowsFindingWifiThenTheCode() {
        val home = launch()
        home.tap("Start receiving")
        // The tap only asks for the service to start, and Robolectric does not create it, so
        // start() builds and starts it separately.
        assertEquals(ReceiveService::class.java.name, shadowOf(home.application).nextStartedService.component?.className)

        val service = start()
        // The service must promote itself to the foreground under notification 81.
        assertEquals(81, shadowOf(service).lastForegroundNotificationId)
        val ongoing = OngoingActivity.recoverOngoingActivity(context)
        assertNotNull(ongoing!!.staticIcon)
        assertNotNull(ongoing.touchIntent)
        assertTrue(home.shows("Finding Wi-Fi"))
        assertTrue(home.shows("Connecting to Wi-Fi…"))

        // What open() publishes once the server is bound on the Wi-Fi address.
        Receiving.update(service) { it.copy(url = "http://192.0.2.7:8787/", detail = "Ready to receive") }
        ShadowLooper.idleMainLooper()
        assertTrue(home.shows("Scan to send"))
        assertTrue(home.shows("http://192.0.2.7:8787/"))
        // The scan code has no text, so it is found by its content description.
        val code = home.window.decorView.findViewsWithText(context.getString(R.string.scan_code_description))
        assertNotNull((code as? ImageView)?.drawable)
    }

    private fun android.view.View.findViewsWithText(description: String): android.view.View? =
        ArrayList<android.view.View>().also { findViewsWithText(it, description, android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.firstOrNull()

    @Test
    fun onlyUsableLinkAddressesOpenTheServer() {
        start()
        assertEquals(1, shadowOf(connectivity).networkCallbacks.size)
        // Loopback addresses alone must not open the server.
        link("127.0.0.1", "::1")
        // A link-local address alone also leaves the session waiting, as the next checks show.
        link("fe80::7")
        assertTrue(Receiving.state.active)
        assertEquals("Connecting to Wi-Fi…", Receiving.state.detail)
        // A documentation address can't be bound here (no packet is sent): the open is seen by the
        // session ending with its failure.
        link("fe80::7", "2001:db8::7")
        assertFalse(Receiving.state.active)
    }

    @Test
    fun aRepeatedStartOnlyRefreshes() {
        val service = start()
        // A second start command on the same instance must not register another network callback.
        service.onStartCommand(Intent(context, ReceiveService::class.java), 0, 2)
        assertEquals(1, shadowOf(connectivity).networkCallbacks.size)
        assertTrue(Receiving.state.active)
    }

    @Test
    fun endSessionFromTheWatchTheNotificationAndTheSystem() {
        val home = launch()
        start()
        home.tap("End session")
        // Ending the session from the screen only requests a stop, so the test destroys the last
        // service itself. Removing it from the list keeps after() from destroying it again.
        assertEquals(ReceiveService::class.java.name, shadowOf(home.application).nextStoppedService.component?.className)
        watch.services.removeLast().destroy()
        ShadowLooper.idleMainLooper()
        assertFalse(Receiving.state.active)
        assertTrue(home.shows("Start receiving"))

        val stopped = start()
        // A STOP start command must stop the service, remove notification 81 and unregister its
        // network callback.
        stopped.onStartCommand(Intent(context, ReceiveService::class.java).setAction(ReceiveService.STOP), 0, 2)
        assertTrue(shadowOf(stopped).isStoppedBySelf)
        assertNull(shadowOf(notifications).getNotification(81))
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())

        // Acts as the system ending a connected-device foreground service at its time limit, which
        // must leave a message and the start button on the screen.
        start().onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        ShadowLooper.idleMainLooper()
        assertTrue(home.shows("Your watch paused receiving. Open Pakkit to start again."))
        assertTrue(home.shows("Start receiving"))
    }

    @Test
    fun theNotificationFollowsTheSession() {
        // Granted so the notification is posted and can be read back.
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = start()
        // With no URL yet, the session reports that it is waiting for Wi-Fi.
        assertEquals("Waiting for Wi-Fi" to "Receiving will resume when your watch reconnects.", shown())

        val request = BrowserAccess.Request("r1", "Chrome on Android", "192.0.2.9")
        // While a browser request is set, its title wins over the transfer in progress (total =
        // 10).
        Receiving.update(service) { it.copy(url = "http://192.0.2.7:8787/", browserRequest = request, total = 10) }
        assertEquals("Connect browser?", shown().first)
        Receiving.update(service) { it.copy(browserRequest = null) }
        assertEquals("Your app is on its way", shown().first)
        val pending = stageSample()
        // Once the transfer total drops to 0, the staged app, not the transfer, drives the
        // notification.
        Receiving.update(service) { it.copy(total = 0) }
        assertEquals("Ready to install" to "Review Sample Watch App on your watch.", shown())
        val store = PackageStore(context)
        // Each install state of the same pending app must give its own title, checked in this
        // order.
        for ((state, title) in listOf(
            InstallState.INSTALLING to "Getting ready", InstallState.CONFIRM to "Ready for your approval",
            InstallState.FAILED to "Couldn’t install", InstallState.INSTALLED to "All yours.",
        )) {
            store.update(pending.id, state, "")
            assertEquals(title, shown().first)
        }
        // Dismissing the pending app returns the title to the plain session title.
        store.dismiss(pending.id)
        assertEquals("Receiving is on", shown().first)
        // Clearing the URL brings back the Wi-Fi wait title.
        Receiving.update(service) { it.copy(url = null) }
        assertEquals("Waiting for Wi-Fi", shown().first)
    }
}

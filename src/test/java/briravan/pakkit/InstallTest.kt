/*
 * Robolectric tests of installing the one pending app. Each test stages a sample, starts an
 * install from the screen or through ApkInstaller, and feeds installer results to InstallReceiver
 * by sending the status PendingIntent the app itself registered. The tests then check the stored
 * state, the notification, the screen's labels and the activities or service started. store,
 * notifications and installer are getters, so every use reads current state.
 */
package briravan.pakkit

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import briravan.pakkit.apk.InstallState
import briravan.pakkit.apk.PendingApk
import briravan.pakkit.data.PackageStore
import briravan.pakkit.install.ApkInstaller
import briravan.pakkit.install.InstallReceiver
import briravan.pakkit.transfer.ReceiveService
import briravan.pakkit.ui.WatchActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Jobs 9 to 12 and the Google Play button: installing the pending app and what follows. */
@RunWith(RobolectricTestRunner::class)
class InstallTest {
    @get:Rule val watch = Watch()
    /**
     * A new PackageStore on every use, so each read goes to stored data rather than to one
     * object's view of it.
     */
    private val store get() = PackageStore(context)
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))
    private val installer get() = context.packageManager.packageInstaller

    /**
     * Sets what the shadow package manager answers when asked whether this app may install
     * packages.
     */
    private fun allowInstalls(allowed: Boolean) = shadowOf(context.packageManager).setCanRequestPackageInstalls(allowed)

    /** The installer's answer, sent through the app's own status PendingIntent. */
    private fun answer(job: PendingApk, status: Int, confirm: Intent? = null) {
        // Requires that an install session is already recorded; otherwise the double-bang fails at
        // once.
        val session = store.pending()!!.sessionId!!
        // FLAG_NO_CREATE returns only a PendingIntent the app already made for this session id and
        // receiver; extras do not count in that match. If none exists, the result is null and send
        // fails. FLAG_MUTABLE lets the fill-in intent add the session, status and confirm extras.
        PendingIntent.getBroadcast(
            context, session, Intent(context, InstallReceiver::class.java).putExtra("job", job.id),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
        ).send(context, 0, Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm))
        // The receiver runs on the main looper; idling it applies the answer before the
        // assertions.
        ShadowLooper.idleMainLooper()
    }

    private fun installing(screen: WatchActivity, job: PendingApk) {
        // Waits until the store says INSTALLING and the screen offers a retry.
        waitFor("the installer") { store.pending()?.state == InstallState.INSTALLING && screen.shows("Try again") }
        assertTrue(screen.shows("Getting ready to install…"))
        // The recorded session must exist in the shadow installer.
        assertNotNull(installer.getSessionInfo(store.pending()!!.sessionId!!))
    }

    @Test
    fun installAsksForThePermissionThenInstallsWithApproval() {
        // Granted first, so the confirm step may post its notification.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val job = stageSample()
        allowInstalls(false)
        val screen = watch.launch()
        assertTrue(screen.shows(context.getString(R.string.watch_permission_description)))
        screen.tap("Allow installs")
        val settings = shadowOf(screen).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:briravan.pakkit", settings.dataString)

        allowInstalls(true)
        // Resuming after the permission is granted starts the install without an Install tap.
        watch.pauseAndResume()
        installing(screen, job)

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Needing the user's action moves the job to CONFIRM, posts the notification and opens the
        // confirm intent at once.
        answer(job, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm)
        assertEquals(InstallState.CONFIRM, store.pending()!!.state)
        assertNotNull(notifications.getNotification(InstallReceiver.NOTIFICATION))
        assertEquals(confirm.action, shadowOf(screen).nextStartedActivity.action)
        watch.pauseAndResume()
        // A later resume does not open the confirm intent again; only Continue does.
        assertNull(shadowOf(screen).nextStartedActivity)
        screen.tap("Continue")
        assertEquals(confirm.action, shadowOf(screen).nextStartedActivity.action)

        answer(job, PackageInstaller.STATUS_SUCCESS)
        assertEquals(InstallState.INSTALLED, store.pending()!!.state)
        // Success deletes the staged APK and removes the notification.
        assertFalse(store.file(job.id).exists())
        assertNull(notifications.getNotification(InstallReceiver.NOTIFICATION))
        for (label in listOf("All yours.", "Open app", "Done")) assertTrue(label, screen.shows(label))
    }

    @Test
    fun eachFailureHasItsOwnMessageAndTryAgain() {
        allowInstalls(true)
        val job = stageSample()
        val screen = watch.launch()
        screen.tap("Install")
        installing(screen, job)
        val messages = mutableSetOf<String>()
        for (status in listOf(
            PackageInstaller.STATUS_FAILURE, PackageInstaller.STATUS_FAILURE_ABORTED, PackageInstaller.STATUS_FAILURE_BLOCKED,
            PackageInstaller.STATUS_FAILURE_CONFLICT, PackageInstaller.STATUS_FAILURE_INCOMPATIBLE,
            PackageInstaller.STATUS_FAILURE_INVALID, PackageInstaller.STATUS_FAILURE_STORAGE,
        )) {
            // Reset before each answer, because a job already marked FAILED keeps that state
            // whatever arrives later.
            store.update(job.id, InstallState.INSTALLING, "")
            answer(job, status)
            assertEquals(InstallState.FAILED, store.pending()!!.state)
            messages += store.pending()!!.detail
        }
        // Seven failure statuses must give seven distinct messages.
        assertEquals(7, messages.size)
        for (label in listOf("Couldn’t install", "Try again", "Remove file")) assertTrue(label, screen.shows(label))
        // A final state is kept whatever arrives later.
        answer(job, PackageInstaller.STATUS_SUCCESS)
        assertEquals(InstallState.FAILED, store.pending()!!.state)
        // The file survives a failure so that Try again can install it.
        assertTrue(store.file(job.id).exists())
    }

    @Test
    fun openAppShowsItsErrorWhenTheAppCantBeLaunchedAndDoneDismisses() {
        val job = stageSample()
        // Marked installed directly. The sample is never really installed, so opening it must
        // fail.
        store.update(job.id, InstallState.INSTALLED, "Installed on your watch.")
        val screen = watch.launch()
        screen.tap("Open app")
        assertTrue(screen.shows(context.getString(R.string.watch_launch_unavailable)))
        screen.tap("Done")
        assertNull(store.pending())
        assertTrue(screen.shows("Start receiving"))
    }

    @Test
    fun removeFileDismissesThePendingApp() {
        allowInstalls(true)
        val job = stageSample()
        val screen = watch.launch()
        screen.tap("Remove file")
        assertNull(store.pending())
        assertFalse(store.file(job.id).exists())
        assertTrue(screen.shows("Start receiving"))
    }

    @Test
    fun googlePlayOpensTheStoreOrShowsItsError() {
        allowInstalls(false)
        stageSample()
        val screen = watch.launch()
        screen.tap("Google Play")
        assertEquals("market://search?q=wear%20os&c=apps", shadowOf(screen).nextStartedActivity.dataString)
        shadowOf(screen.application).checkActivities(true)
        screen.tap("Google Play")
        assertTrue(screen.shows(context.getString(R.string.watch_play_unavailable)))
    }

    @Test
    fun enableAlertsAsksAndTheAnswerRepostsTheApprovalAndTheSession() {
        allowInstalls(true)
        val job = stageSample()
        // The assertion at the end expects ReceiveService among the started services once alerts
        // are allowed.
        watch.receive()
        val screen = watch.launch()
        screen.tap("Install")
        installing(screen, job)
        answer(job, PackageInstaller.STATUS_PENDING_USER_ACTION, Intent("android.content.pm.action.CONFIRM_INSTALL"))
        // Without the notification permission, nothing is posted at the confirm step.
        assertNull(notifications.getNotification(InstallReceiver.NOTIFICATION))
        screen.tap("Enable alerts")
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(52, request.requestCode)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())

        shadowOf(screen.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The result is delivered by hand; 0 is PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(52, request.requestedPermissions, intArrayOf(0))
        assertNotNull(notifications.getNotification(InstallReceiver.NOTIFICATION))
        // The grant posts the confirm notification again and starts ReceiveService.
        assertEquals(ReceiveService::class.java.name, shadowOf(screen.application).nextStartedService.component?.className)
        assertFalse(screen.shows("Enable alerts"))
    }

    @Test
    fun installerRules() {
        allowInstalls(true)
        val job = stageSample()
        // One extra byte changes the file after staging. The install stops with the changed-file
        // message before any session is created.
        store.file(job.id).appendBytes(byteArrayOf(0))
        ApkInstaller(context).install(job)
        assertEquals("This file has changed. Send a fresh copy to install.", store.pending()!!.detail)
        assertTrue(installer.allSessions.isEmpty())
        store.dismiss(job.id)

        val retried = stageSample()
        ApkInstaller(context).install(retried)
        val first = store.pending()!!.sessionId!!
        // A second install of the same job abandons its first session and records a new one.
        ApkInstaller(context).install(store.pending()!!)
        val second = store.pending()!!.sessionId!!
        assertNull(installer.getSessionInfo(first))
        assertNotNull(installer.getSessionInfo(second))

        // Broadcasts for another job or an earlier session are dropped.
        for ((jobId, session) in listOf("other" to second, retried.id to first)) {
            // Each broadcast has either another job id or the old session. Neither may move the
            // job out of INSTALLING.
            InstallReceiver().onReceive(context, Intent().putExtra("job", jobId).putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
            assertEquals(InstallState.INSTALLING, store.pending()!!.state)
        }
    }

    @Test
    fun theStoreKeepsOnePendingAppThroughJson() {
        val job = stageSample()
        // Only one app may be pending; staging a second throws.
        assertThrows(IllegalStateException::class.java) { stageSample() }
        for (record in listOf(job, job.copy(state = InstallState.CONFIRM, sessionId = 5, apk = job.apk.copy(abis = setOf("x86", "arm64-v8a"))))) {
            // A JSON round trip must give an equal record, including a non-default state, a
            // session id and several ABIs.
            assertEquals(record, PendingApk.from(JSONObject(record.json().toString())))
        }
        assertEquals(job, store.pending())
        // Updating an id that is not pending reports false.
        assertFalse(store.update("00000000-0000-0000-0000-000000000000", InstallState.FAILED, ""))
        // Unreadable stored JSON reads as no pending app, and staging works again afterwards.
        store.preferences.edit().putString(PackageStore.PENDING_KEY, "{").commit()
        assertNull(store.pending())
        stageSample()
    }
}

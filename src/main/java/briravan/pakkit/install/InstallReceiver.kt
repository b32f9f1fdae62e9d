/*
 * Turns package-installer status broadcasts into state for the one pending APK in the store. A
 * broadcast is ignored unless its job id and session id match the stored record and that record is
 * still INSTALLING or CONFIRM, so late callbacks from abandoned sessions or finished installs
 * change nothing. A pending-user-action status keeps the system's confirmation intent in
 * PendingApproval, moves the record to CONFIRM and posts a notification that opens WatchActivity.
 * Success or any failure clears PendingApproval, cancels that notification and records INSTALLED
 * or FAILED with a status-specific message.
 */
package briravan.pakkit.install

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import briravan.pakkit.R
import briravan.pakkit.apk.InstallState
import briravan.pakkit.data.PackageStore
import briravan.pakkit.ui.WatchActivity
import briravan.pakkit.ui.WatchColors

/** Receives the installer's status callback for the pending package. */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val store = PackageStore(context)
        val pending = store.pending() ?: return
        // For example, a callback from a session that a retry abandoned carries the old session
        // id, so it fails this match and is dropped.
        if (pending.sessionId == null ||
            intent.getStringExtra("job") != pending.id ||
            intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) !=
            pending.sessionId
        ) {
            return
        }
        // A record already at INSTALLED or FAILED is never overwritten by a repeated or late
        // broadcast.
        if (pending.state !in setOf(InstallState.INSTALLING, InstallState.CONFIRM)) return
        val manager = context.getSystemService(NotificationManager::class.java)
        // A missing status defaults to STATUS_FAILURE, which falls to the generic message in the
        // else branch.
        when (val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Without the system's confirmation intent the user has no way to approve, so the
                // attempt fails.
                val approval = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (approval == null) {
                    store.update(pending.id, InstallState.FAILED, "Couldn’t open approval. Try again.")
                } else {
                    // The intent lives only in memory, not in the store; the id lets
                    // notifyApproval confirm it belongs to this record.
                    PendingApproval.id = pending.id
                    PendingApproval.intent = approval
                    store.update(pending.id, InstallState.CONFIRM, "Ready for your approval.")
                    // This must follow the CONFIRM update, since notifyApproval returns early
                    // unless the record is in that state.
                    notifyApproval(context)
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                PendingApproval.clear()
                store.update(pending.id, InstallState.INSTALLED, "Installed on your watch.")
                // The stored file is deleted only on success, so a failed attempt can be retried
                // from the same file.
                store.file(pending.id).delete()
                manager.cancel(NOTIFICATION)
            }
            else -> {
                PendingApproval.clear()
                store.update(
                    pending.id,
                    InstallState.FAILED,
                    when (status) {
                        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                            "This app doesn’t work on your watch. Try a version made for it."
                        PackageInstaller.STATUS_FAILURE_STORAGE ->
                            "Free some space on your watch, then try again."
                        PackageInstaller.STATUS_FAILURE_CONFLICT ->
                            "A different version is already installed. Get a matching update from the app’s source."
                        PackageInstaller.STATUS_FAILURE_BLOCKED ->
                            "Your watch blocked this app. Look for it on Google Play."
                        PackageInstaller.STATUS_FAILURE_INVALID ->
                            "Your watch couldn’t verify this app. Get a fresh copy from its source."
                        PackageInstaller.STATUS_FAILURE_ABORTED ->
                            "Installation was cancelled. You can try again."
                        else -> "Couldn’t finish installing. Try again or find the app on Google Play."
                    },
                )
                manager.cancel(NOTIFICATION)
            }
        }
    }

    companion object {
        /**
         * ApkInstaller cancels this same id when a new attempt starts.
         */
        const val NOTIFICATION = 42

        /**
         * Every condition is rechecked here, so a caller can only post a notice for a live
         * approval that matches the pending record.
         */
        fun notifyApproval(context: Context) {
            val pending = PackageStore(context).pending() ?: return
            if (pending.state != InstallState.CONFIRM ||
                PendingApproval.id != pending.id
            ) return
            val sessionId = pending.sessionId ?: return
            PendingApproval.intent ?: return
            val manager = context.getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(
                NotificationChannel(
                    "installation",
                    "App installation",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            )
            // Without the notification permission on API 33 and up this returns quietly, and the
            // approval stays in memory for the app to show.
            if (Build.VERSION.SDK_INT >= 33 &&
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) return
            // The notice opens the app rather than the installer intent; the session id as request
            // code keeps one PendingIntent per session.
            val open = Intent(context, WatchActivity::class.java)
            val activity = PendingIntent.getActivity(
                context,
                sessionId,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            manager.notify(
                NOTIFICATION,
                Notification.Builder(context, "installation")
                    .setSmallIcon(R.drawable.pakkit_mark)
                    .setColor(WatchColors.ACCENT)
                    .setContentTitle("Your app is ready to install")
                    .setContentText("Open Pakkit to give it the go-ahead.")
                    .setContentIntent(activity)
                    .setAutoCancel(true)
                    .build(),
            )
        }
    }
}

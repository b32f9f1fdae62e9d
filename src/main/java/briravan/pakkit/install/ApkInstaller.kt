/*
 * Prepares, writes and commits a package-installer session for a stored pending APK, and records
 * each step in the package store. Before creating a session, install re-checks the install
 * permission, the file's SHA-256 against the reviewed hash, watch compatibility and free space,
 * and abandons any session an earlier attempt left on the record. The session is committed with a
 * mutable broadcast that InstallReceiver matches by job id and session id. Any exception abandons
 * the new session and marks the record FAILED.
 */
package briravan.pakkit.install

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import briravan.pakkit.apk.ApkRules
import briravan.pakkit.apk.InstallState
import briravan.pakkit.apk.PackageInspector
import briravan.pakkit.apk.PendingApk
import briravan.pakkit.apk.UserMessage
import briravan.pakkit.apk.userMessage
import briravan.pakkit.data.PackageStore

/**
 * Starts an Android package-installer session for a pending APK.
 *
 * The session requires user action, so the system installer asks for approval
 * through the completion receiver.
 */
class ApkInstaller(private val context: Context) {

    private val store = PackageStore(context)

    fun install(apk: PendingApk) {
        val packageInstaller = context.packageManager.packageInstaller
        var createdSession: Int? = null
        try {
            // Clearing the old approval intent and its notification first means a confirmation
            // from an earlier attempt can't be used while this one starts.
            PendingApproval.clear()
            context.getSystemService(NotificationManager::class.java).cancel(InstallReceiver.NOTIFICATION)
            // This throw, like every failure below, lands in the catch, which records FAILED.
            if (!context.packageManager.canRequestPackageInstalls()) {
                throw UserMessage("Allow Pakkit to install apps, then try again.")
            }

            val source = store.file(apk.id)
            // Only the pair's second element, the hash, is used; rehashing the stored file catches
            // changes made after review.
            val currentHash = source.inputStream().use { ApkRules.copyAndHash(it) }.second
            if (currentHash != apk.apk.sha256) {
                throw UserMessage("This file has changed. Send a fresh copy to install.")
            }
            // These checks run before any session exists, so a failure here leaves nothing to
            // abandon.
            PackageInspector.checkForWatch(
                apk.apk,
                Build.VERSION.SDK_INT,
                Build.SUPPORTED_ABIS.toSet(),
            )
            PackageInspector.requireSpace(source.length(), PackageInspector.free(context))
            // A session from a previous attempt is dropped, and runCatching ignores errors if it
            // is already gone.
            apk.sessionId?.let { abandoned ->
                runCatching { packageInstaller.abandonSession(abandoned) }
            }

            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL,
            ).apply {
                setAppPackageName(apk.apk.packageName)
                setSize(source.length())
                // Forcing user action makes the installer ask the user, which reaches
                // InstallReceiver as a pending-user-action status.
                setRequireUserAction(
                    PackageInstaller.SessionParams.USER_ACTION_REQUIRED,
                )
                // The package-source setter exists only from API 33.
                if (Build.VERSION.SDK_INT >= 33) {
                    setPackageSource(PackageInstaller.PACKAGE_SOURCE_LOCAL_FILE)
                }
            }
            // The id is saved at once so the catch can abandon the session if any later step
            // fails.
            val sessionId = packageInstaller.createSession(params).also {
                createdSession = it
            }
            // The session id must be stored before commit, because the receiver ignores callbacks
            // whose session id differs; a false result throws and takes the failure path.
            check(
                store.update(
                    apk.id,
                    InstallState.INSTALLING,
                    "Getting ready to install…",
                    sessionId,
                ),
            ) { "This package review is no longer available." }
            val session = packageInstaller.openSession(sessionId)
            session.use {
                // The whole file goes in as one entry at offset 0 with its full length, and fsync
                // flushes it before the stream closes and the session commits.
                it.openWrite("base.apk", 0, source.length()).use { out ->
                    source.inputStream().use { input -> input.copyTo(out, 64 * 1024) }
                    it.fsync(out)
                }
                val callback = Intent(context, InstallReceiver::class.java)
                    .putExtra("job", apk.id)
                // Mutable so the installer can add the status and confirmation intent.
                val status = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    callback,
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        PendingIntent.FLAG_MUTABLE,
                )
                // The commit returns at once; the result arrives later as a broadcast, and the
                // PendingIntent's request code is the session id, so each session gets its own
                // PendingIntent.
                it.commit(status.intentSender)
            }
        } catch (error: Exception) {
            Log.w(TAG, "Installation preparation failed", error)
            createdSession?.let { sessionId ->
                runCatching { packageInstaller.abandonSession(sessionId) }
            }
            store.update(
                apk.id,
                InstallState.FAILED,
                error.userMessage("Couldn’t start installation. Try again."),
            )
        }
    }

    companion object {
        /**
         * Opens the system screen for the same unknown-sources permission that install checks
         * first.
         */
        fun settings(context: Context): Intent =
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            )

        private const val TAG = "PakkitInstall"
    }
}

/*
 * Keeps at most one pending APK as JSON under one preference key, with its file in a private
 * packages directory. stage, update, dismiss and clean run under a lock shared by every instance,
 * so reading pending() and the write that follows cannot interleave. Writes use commit, and on
 * failure they try to restore the previous value before throwing a UserMessage. pending() returns
 * null for a missing or unparsable entry, which lets stage proceed.
 */
package briravan.pakkit.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.File
import briravan.pakkit.apk.ApkRules
import briravan.pakkit.apk.InstallState
import briravan.pakkit.apk.PendingApk
import briravan.pakkit.apk.UserMessage
import org.json.JSONObject

class PackageStore(context: Context) {
    val preferences: SharedPreferences = context.getSharedPreferences("pakkit", Context.MODE_PRIVATE)
    private val directory = File(context.filesDir, "packages").apply { mkdirs() }

    fun file(id: String): File {
        require(ApkRules.validId(id))
        return File(directory, "$id.apk")
    }

    fun pending(): PendingApk? =
        preferences.getString(PENDING_KEY, null)
            ?.let { runCatching { PendingApk.from(JSONObject(it)) }.getOrNull() }

    /**
     * check throws IllegalStateException, not UserMessage, so Throwable.userMessage returns its
     * fallback rather than this text.
     */
    fun stage(apk: PendingApk) = synchronized(lock) {
        // Only one APK may be pending at a time.
        check(pending() == null) { "Finish or dismiss the current app on your watch first." }
        persist(apk)
    }

    /** Updates the pending APK only if it has the given id; returns whether it did. */
    fun update(
        id: String,
        state: InstallState,
        detail: String,
        sessionId: Int? = null
    ): Boolean = synchronized(lock) {
        val apk = pending()
        // Both a null pending APK and a different id return false, so a stale caller cannot
        // overwrite a newer staged APK.
        if (apk?.id != id) return false
        // A null sessionId keeps the stored one, so this method cannot clear a session id once it
        // is set.
        persist(apk.copy(state = state, detail = detail, sessionId = sessionId ?: apk.sessionId))
        true
    }

    fun dismiss(id: String) = synchronized(lock) {
        val apk = pending()
        // Only the currently pending APK can be dismissed.
        if (apk?.id == id) {
            val previous = preferences.getString(PENDING_KEY, null)
            if (!preferences.edit().remove(PENDING_KEY).commit()) {
                if (!preferences.edit().putString(PENDING_KEY, previous).commit())
                    Log.w("PakkitStore", "Could not persist removal rollback")
                throw UserMessage("Couldn’t remove this app. Try again.")
            }
            file(id).delete()
        }
    }

    /** Deletes every stored file except the pending APK's. */
    fun clean(): Unit? = synchronized(lock) {
        val id = pending()?.id
        // Matching is by file name, so with pending id abc only abc.apk survives.
        directory.listFiles()?.forEach { if (it.name != "$id.apk") it.delete() }
    }

    private fun persist(apk: PendingApk) {
        val previous = preferences.getString(PENDING_KEY, null)
        // On a failed write, restore the previous value.
        if (!preferences.edit().putString(PENDING_KEY, apk.json().toString()).commit()) {
            if (!preferences.edit().putString(PENDING_KEY, previous).commit())
                Log.w("PakkitStore", "Could not persist review rollback")
            throw UserMessage("Couldn’t save this app. Free some space on your watch and try again.")
        }
    }

    companion object {
        const val PENDING_KEY = "incoming"
        private val lock = Any()
    }
}

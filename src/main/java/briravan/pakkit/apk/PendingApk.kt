/*
 * Holds one staged APK with its install state and progress message. json and from round-trip it,
 * with a missing session key standing for a null session id.
 */
package briravan.pakkit.apk

import org.json.JSONObject

data class PendingApk(
    val id: String,
    val created: Long,
    val apk: Apk,
    val state: InstallState = InstallState.READY,
    val detail: String = "Ready when you are.",
    val sessionId: Int? = null
) {
    init { require(ApkRules.validId(id)) }

    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("created", created)
        .put("apk", apk.json())
        .put("state", state.wireValue)
        .put("detail", detail)
        .also { json -> sessionId?.let { json.put("session", it) } }

    companion object {
        /**
         * Throws if the stored state matches no InstallState wire value. A negative or absent
         * session becomes null, because json writes no session key for a null id.
         */
        fun from(json: JSONObject): PendingApk = PendingApk(
            json.getString("id"),
            json.getLong("created"),
            Apk.from(json.getJSONObject("apk")),
            InstallState.entries.first { it.wireValue == json.getString("state") },
            json.optString("detail"),
            json.optInt("session", -1).takeIf { it >= 0 }
        )
    }
}

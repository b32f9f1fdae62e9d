package briravan.pakkit

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import briravan.pakkit.apk.Apk
import briravan.pakkit.apk.ApkRules
import briravan.pakkit.apk.PendingApk
import briravan.pakkit.data.PackageStore
import java.io.File
import java.util.UUID
import briravan.pakkit.install.PendingApproval
import briravan.pakkit.transfer.ReceiveService
import briravan.pakkit.ui.WatchActivity
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs

val context: Context get() = RuntimeEnvironment.getApplication()

fun testApk(name: String) = File(System.getProperty("pakkit.testApks"), name)

/** Every text shown under the view, in order. */
fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

fun Activity.texts() = window.decorView.texts()

fun View.find(label: String): TextView? = when {
    this is TextView && text.toString() == label -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(label) }
    else -> null
}

/** Taps the button with the given label and runs what the tap posted to the main thread. */
fun Activity.tap(label: String) {
    val button = checkNotNull(window.decorView.find(label)) { "No $label in ${texts()}" }
    check(button.isEnabled) { "$label is disabled" }
    button.performClick()
    ShadowLooper.idleMainLooper()
}

fun Activity.shows(label: String) = window.decorView.find(label) != null

/** Stages the signed sample APK as the pending app, as an upload does. */
fun stageSample(): PendingApk {
    val store = PackageStore(context)
    val id = UUID.randomUUID().toString()
    val (bytes, hash) = testApk("sample.apk").inputStream().use { input ->
        store.file(id).outputStream().use { ApkRules.copyAndHash(input, it) }
    }
    val apk = Apk("Sample Watch App", "briravan.sample", "2.1", 26, bytes, hash, emptySet(), true)
    return PendingApk(id, System.currentTimeMillis(), apk).also(store::stage)
}

/** Runs the main looper until the condition holds, for work that other threads post. */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        Thread.sleep(20)
        ShadowLooper.idleMainLooper()
    }
}

/**
 * Starts the watch screen and the receiving service as the system does, and ends them after each
 * test, so no screen or session of one test observes the next one's state.
 */
class Watch : ExternalResource() {
    private val screens = mutableListOf<ActivityController<WatchActivity>>()
    val services = mutableListOf<ServiceController<ReceiveService>>()

    fun launch(): WatchActivity = Robolectric.buildActivity(WatchActivity::class.java).also { screens += it }.setup().get()

    fun pauseAndResume() = screens.last().pause().resume().also { ShadowLooper.idleMainLooper() }

    fun receive(): ReceiveService = Robolectric.buildService(ReceiveService::class.java).also { services += it }
        .create().startCommand(0, 1).get().also { ShadowLooper.idleMainLooper() }

    /** The watch has room for a few megabytes. */
    override fun before() = ShadowStatFs.registerStats(context.filesDir, 2_000, 2_000, 2_000)

    override fun after() {
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        services.forEach { runCatching { it.destroy() } }
        PendingApproval.clear()
    }
}

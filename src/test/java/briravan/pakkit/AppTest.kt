/*
 * Robolectric tests that launch the home screen through the Watch rule and check what it shows and
 * what it starts. The first test runs the application's onCreate by hand to see which stored
 * package files survive a start. The others tap a button and take the next started activity from
 * the shadow. Then they turn on activity checking so that the same tap fails, and look for the
 * screen's error text.
 */
package briravan.pakkit

import android.content.Intent
import briravan.pakkit.data.PackageStore
import briravan.pakkit.ui.AboutActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 1 to 3: opening Pakkit, the privacy screen, and the Wi-Fi button. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val watch = Watch()

    private fun launch() = watch.launch()

    @Test
    fun startCleansLeftoversAndShowsHome() {
        val pending = stageSample()
        // The store does not record this file as pending, so the start must delete it while
        // keeping the staged job's file.
        val leftover = File(context.filesDir, "packages/leftover.apk").apply { writeText("x") }
        (context as PakkitApplication).onCreate()
        assertTrue(PackageStore(context).file(pending.id).exists())
        assertFalse(leftover.exists())
        // Dismissed so that the launch below finds no pending app.
        PackageStore(context).dismiss(pending.id)

        val home = launch()
        for (label in listOf("Pakkit", "Start receiving", "Wi-Fi", "Privacy", context.getString(R.string.brand_tagline))) {
            assertTrue(label, home.shows(label))
        }
    }

    @Test
    fun privacyShowsBothLegalTexts() {
        val home = launch()
        home.tap("Privacy")
        // The tap only records the intent in the shadow; the test builds AboutActivity from that
        // same intent to read what it shows.
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, intent.component?.className)
        val about = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
        val shown = about.texts().joinToString("\n")
        for (asset in listOf("legal/privacy.txt", "legal/licenses.txt")) {
            val text = context.assets.open(asset).use { it.readBytes().toString(Charsets.UTF_8) }
            // Each asset is read the way AboutActivity reads it, so the whole text must appear,
            // not just part of it.
            assertTrue(asset, shown.contains(text))
        }
    }

    @Test
    fun wifiOpensSettingsOrShowsItsError() {
        val home = launch()
        home.tap("Wi-Fi")
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(home).nextStartedActivity.action)
        assertFalse(home.shows(context.getString(R.string.watch_wifi_unavailable)))

        // With activity checking on, the shadow resolves the next start against registered
        // activities and throws when none match. This is how the error path behind the second tap
        // is reached.
        shadowOf(home.application).checkActivities(true)
        home.tap("Wi-Fi")
        assertTrue(home.shows(context.getString(R.string.watch_wifi_unavailable)))
    }
}

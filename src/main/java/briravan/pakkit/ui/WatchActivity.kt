/*
 * Drives a one-screen watch interface that shows one of four things: the receiving session (QR
 * code or upload progress), a browser-access prompt, a single pending APK with its install
 * actions, or the idle home screen. refresh is the hub. Lifecycle callbacks, the "incoming"
 * preference key, the Receiving observer and every button action end by calling it. It derives a
 * state key from PackageStore.pending() and Receiving.state, then discards and rebuilds the whole
 * view tree. Installs run one at a time on a background executor and report back through
 * runOnUiThread, with busy disabling every button meanwhile. requestedInstallId and
 * approvalLaunched survive recreation through the saved bundle.
 */
package briravan.pakkit.ui

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Layout
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextClock
import android.widget.TextView
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.roundToInt
import briravan.pakkit.R
import briravan.pakkit.apk.InstallState
import briravan.pakkit.apk.PendingApk
import briravan.pakkit.apk.userMessage
import briravan.pakkit.data.PackageStore
import briravan.pakkit.install.ApkInstaller
import briravan.pakkit.install.InstallReceiver
import briravan.pakkit.install.PendingApproval
import briravan.pakkit.transfer.BrowserAccess
import briravan.pakkit.transfer.ReceiveService
import briravan.pakkit.transfer.Receiving

/** Watch screen for Pakkit: rebuilds its view tree from the pending app and the live receiving session. */
class WatchActivity : Activity(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Created in onCreate before the first refresh, because refresh and every action read from it.
     */
    private lateinit var store: PackageStore
    /**
     * Replaced with a new instance on every full rebuild; onSaveInstanceState reads its scrollY,
     * which relies on refresh having already run in onCreate.
     */
    private lateinit var scroll: RoundScrollView
    /**
     * Every add, button and badge helper appends here, so helpers only ever write into the tree
     * that refresh is currently building.
     */
    private lateinit var column: LinearLayout

    private val colors = WatchColors
    /**
     * A single thread keeps install calls serialised. It is shut down in onDestroy, after which
     * new tasks are rejected.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Kept in a field so the exact lambda passed to Receiving.observe can be removed again in
     * onPause.
     */
    private val sessionObserver: () -> Unit = { refresh() }

    /**
     * True only between onResume and onPause; the posted block in refresh auto-starts the approval
     * intent only while this is set.
     */
    private var resumed = false

    /**
     * Last rendered key, such as "home", "uploading", "browser:" plus a request id, or a pending
     * id joined with its state. Each refresh compares against it to choose between an in-place
     * progress update and a rebuild, and to decide on scroll restore, error reset and fade-in.
     */
    private var renderedState = ""
    /**
     * Cache for the QR image; qrUrl is the URL the bitmap encodes, and the pair is regenerated
     * only when the URL differs or no bitmap exists yet.
     */
    private var qrUrl = ""
    private var qrBitmap: Bitmap? = null

    /**
     * Handles into the upload screen, assigned only by home when bytes are expected;
     * updateProgress reaches them through safe calls so it never fails on null.
     */
    private var progressTitle: TextView? = null
    private var progressPercent: TextView? = null
    private var progressBar: ProgressBar? = null
    private var progressDetail: TextView? = null

    /**
     * Shown under the clock on the next rebuild. It is cleared when the state key changes or a new
     * action starts, so a message set in a failure handler survives a redraw of the same state.
     */
    private var error: String? = null

    /**
     * Set while an install runs on io; buttons are built disabled and install returns early, so
     * two installs never overlap.
     */
    private var busy = false
    /**
     * Id of the pending app whose install onResume should retry after the user returns from the
     * install-permission settings.
     */
    private var requestedInstallId: String? = null
    /**
     * Session id whose approval intent was already auto-started; null means none yet. It is saved
     * as an int, and a missing entry reads back as -1.
     */
    private var approvalLaunched: Int? = null
    /**
     * Scroll offset restored from the saved bundle. Each same-state refresh scrolls there until a
     * rebuilt screen has applied it, because onResume's refresh replaces the view that onCreate built.
     */
    private var restoredScroll: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        store = PackageStore(this)
        // Restored before the first refresh so the auto-approval check in refresh's posted block
        // already sees the launched session id.
        requestedInstallId = savedInstanceState?.getString("requestedInstallId")
        // The -1 default marks "not saved", and any negative value is treated as absent.
        approvalLaunched = savedInstanceState?.let { saved ->
            saved.getInt("approvalLaunched", -1).takeIf { it >= 0 }
        }
        // The first refresh creates scroll and column and sets the content view; the saved scroll
        // position is applied by the refreshes that follow it.
        refresh()
        if (savedInstanceState != null) {
            // Applied by refresh's own posted scroll, which runs after layout of the screen shown.
            restoredScroll = savedInstanceState.getInt("scroll")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("scroll", scroll.scrollY)
        outState.putString("requestedInstallId", requestedInstallId)
        // Written only when set, which matches the -1 default read back in onCreate.
        approvalLaunched?.let { outState.putInt("approvalLaunched", it) }
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the newest one before the screen
        // is redrawn.
        setIntent(intent)
        refresh()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // The listener and observer are registered only while resumed, so this refresh also picks
        // up anything that changed during the pause.
        store.preferences.registerOnSharedPreferenceChangeListener(this)
        Receiving.observe(sessionObserver)
        refresh()
        val requested = requestedInstallId
        // Consumed before checking, so a still-denied permission or a changed pending app does not
        // cause a retry on every later resume.
        requestedInstallId = null
        if (requested != null && packageManager.canRequestPackageInstalls()) {
            val pending = store.pending()
            // Installs only if the same pending app is still present; a different id means the
            // queued file changed while the user was in settings.
            if (pending != null && pending.id == requested) {
                install(pending)
            }
        }
    }

    override fun onPause() {
        resumed = false
        // Unregisters in the reverse order of onResume.
        Receiving.removeObserver(sessionObserver)
        store.preferences.unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onDestroy() {
        // Already submitted install tasks still run; their posted refresh then returns early
        // because the activity is destroyed.
        io.shutdown()
        super.onDestroy()
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        // A null key is delivered when the preferences are cleared on newer platform versions, and
        // that also forces a redraw.
        if (key == PackageStore.PENDING_KEY || key == null) {
            // runOnUiThread runs at once when already on the main thread and posts otherwise.
            runOnUiThread { refresh() }
        }
    }

    private fun dp(n: Int): Int = WatchDesign.dp(this, n)

    /**
     * Centred, balanced line breaks. Only bold text of at least 18sp is marked as an accessibility
     * heading, so titles are announced as headings but body lines are not.
     */
    private fun line(value: String, size: Float = 14f, color: Int = colors.TEXT, bold: Boolean = false): TextView =
        WatchDesign.text(this, value, size, color, bold).apply {
            gravity = Gravity.CENTER
            isAccessibilityHeading = bold && size >= 18f
            breakStrategy = Layout.BREAK_STRATEGY_BALANCED
        }

    /**
     * Width always fills the column. Height keeps a fixed value the view set in its own
     * layoutParams, such as a 48dp image, and otherwise wraps content. top is in dp.
     */
    private fun add(v: View, top: Int = 0) {
        column.addView(v, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, v.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = dp(top)
        })
    }

    /**
     * Built with isEnabled tied to busy, so toggling busy only takes effect through the next
     * refresh.
     */
    private fun button(label: String, primary: Boolean = true, action: () -> Unit) {
        val button = WatchDesign.button(this, label, primary, action).apply {
            textSize = 15f
            minHeight = dp(48)
            isEnabled = !busy
        }
        add(button, 10)
    }

    /**
     * size is the icon height in dp: 48 on the upload screen, 32 above a pending app.
     */
    private fun parcel(size: Int = 48) {
        add(ImageView(this).apply {
            setImageResource(R.drawable.pakkit_icon)
            scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(size))
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, 9)
    }

    /**
     * Places a 48dp rounded icon centred in a full-width 56dp frame; success selects both the
     * glyph tint and the background colour.
     */
    private fun statusIcon(glyph: Glyph, success: Boolean) {
        val frame = FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56))
        }
        val icon = ImageView(this).apply {
            setImageDrawable(GlyphDrawable(glyph, if (success) colors.POSITIVE else -22_596))
            setPadding(dp(12), dp(12), dp(12), dp(12))
            background = WatchDesign.shape(if (success) colors.POSITIVE_SURFACE else -12_442_832, dp(24))
            scaleType = ImageView.ScaleType.FIT_CENTER
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        frame.addView(icon, FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER))
        add(frame, 8)
    }

    private fun badge(value: String, positive: Boolean = false) {
        val text = WatchDesign.badge(this, value, positive)
        text.gravity = Gravity.CENTER
        // Added directly rather than through add, so it keeps wrap-content width and can be
        // centred as a pill.
        column.addView(text, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = dp(10)
        })
    }

    /**
     * Reads the pending app and the live session, builds a new tree for the chosen screen, and
     * swaps it in with setContentView. For example, pending app "a1" moving from READY to
     * INSTALLED changes the key from "a1:READY" to "a1:INSTALLED", which clears error, resets
     * scroll to 0 and fades the column in.
     */
    fun refresh() {
        // Background callbacks can arrive after the activity is finishing, so this returns before
        // touching views.
        if (isDestroyed || isFinishing) return
        val pending = store.pending()
        val live = Receiving.state
        // Precedence: a browser request outranks a pending app, which outranks an upload in
        // progress, then a shown QR code, then a session that is still connecting.
        val state = live.browserRequest?.let { "browser:" + it.id } ?: when {
            pending != null -> pending.id + ":" + pending.state
            live.total > 0L -> "uploading"
            live.url != null -> "receiving"
            live.active -> "connecting"
            else -> "home"
        }

        // While a transfer runs, only the progress views are updated in place.
        if (state == "uploading" && renderedState == state && error == null) {
            // The first refresh that enters "uploading" fails the equality check and builds the
            // views this writes to. A non-null error also forces a rebuild so the message line
            // appears.
            updateProgress(live)
            return
        }
        val previousState = renderedState
        if (state != previousState) {
            // Clearing only on transitions lets a failure handler set error and redraw the same
            // state with the message visible.
            error = null
        }
        // The scroll offset is kept only when redrawing the same state; the isInitialized check
        // covers the first call from onCreate.
        val y = if (::scroll.isInitialized && state == renderedState) restoredScroll ?: scroll.scrollY else 0
        renderedState = state

        scroll = RoundScrollView(this).apply {
            setBackgroundColor(Color.BLACK)
        }

        val width = resources.configuration.screenWidthDp
        // Side padding is 15% of the screen width in dp, at least 26; bottom padding is 24%, at
        // least 44. On a 192dp screen: 28.8 rounds to 29, and 46.08 rounds to 46.
        val horizontal = (width * 0.15f).roundToInt().coerceAtLeast(26)

        column = WatchDesign.column(this).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(
                dp(horizontal), dp(12), dp(horizontal), dp((width * 0.24f).roundToInt().coerceAtLeast(44)))
        }
        scroll.addView(column)

        add(TextClock(this).apply {
            format12Hour = "h:mm"
            format24Hour = "HH:mm"
            gravity = Gravity.CENTER
            textSize = 12f
            setTextColor(-4_737_330)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        })
        error?.let { message ->
            add(line(message, 13f, -22_596), 12)
        }
        when {
            live.browserRequest != null -> browserRequest(live.browserRequest)
            pending == null -> home()
            else -> {
                // A pending app is followed by a toggle that ends an active session or starts a
                // new one.
                incoming(pending)
                if (live.active) {
                    button(getString(R.string.watch_end_session), primary = false) {
                        stopService(Intent(this, ReceiveService::class.java))
                    }
                } else {
                    button(getString(R.string.watch_start_receiving), primary = false) {
                        startReceiving()
                    }
                }
            }
        }
        // The alerts button shows while a session is active, except during a browser prompt or
        // CONFIRM, where incoming already offers it. It appears only on Android 13 and later,
        // where the notification permission is requested at runtime.
        if (live.active && live.browserRequest == null && pending?.state != InstallState.CONFIRM &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            button(getString(R.string.watch_enable_alerts), primary = false) {
                // This request code must match the one checked in onRequestPermissionsResult.
                requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    52
                )
            }
        }
        scroll.isFocusable = true
        scroll.isFocusableInTouchMode = true
        setContentView(scroll)
        // Focus is requested after setContentView, because a view must be attached before it can
        // take focus.
        scroll.requestFocus()
        // Fades in only on a state change shown from the top, so same-state redraws do not
        // flicker; skipped when system animations are turned off.
        if (y == 0 && state != previousState && ValueAnimator.areAnimatorsEnabled()) {
            column.alpha = 0f
            column.animate().alpha(1f).setDuration(180).start()
        }
        // Runs after layout, so the scroll offset applies to a measured column and the approval
        // launch happens once the new screen is in place.
        scroll.post {
            scroll.scrollTo(0, y)
            restoredScroll = null
            val approval = PendingApproval.intent
            // Auto-launches the system approval screen only when all of these hold: resumed, the
            // pending app awaits confirmation with a session id, PendingApproval belongs to the
            // same app, and this session was not launched before.
            if (resumed && pending != null && pending.state == InstallState.CONFIRM &&
                pending.sessionId != null && PendingApproval.id == pending.id &&
                approval != null && approvalLaunched != pending.sessionId
            ) {
                // Recorded before starting, so the refresh that follows will not launch the same
                // session again.
                approvalLaunched = pending.sessionId
                // On failure approvalLaunched stays set, which stops repeated attempts; the
                // Continue button remains for a manual retry.
                runCatching { startActivity(approval) }.onFailure {
                    error = getString(R.string.watch_approval_error)
                    refresh()
                }
            }
        }
    }

    /**
     * Has three layouts. Upload progress appears when a URL exists and total is positive; the QR
     * code appears when a URL exists but nothing is being sent; otherwise the branded idle screen
     * shows start or end controls.
     */
    private fun home() {
        val live = Receiving.state
        val url = live.url
        if (url != null) {
            if (live.total > 0L) {
                parcel(48)
                progressTitle = line(getString(R.string.watch_on_its_way), 22f, bold = true)
                // requireNotNull only narrows the nullable field that was assigned on the line
                // before.
                add(requireNotNull(progressTitle), 10)
                progressPercent = line("0%", 30f, colors.POSITIVE, true)
                add(requireNotNull(progressPercent), 10)
                progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
                    max = 100
                    progressTintList = ColorStateList.valueOf(colors.POSITIVE)
                }
                add(requireNotNull(progressBar), 12)
                progressDetail = line(getString(R.string.watch_keep_your_browser_open), 13f, -4_737_330)
                add(requireNotNull(progressDetail), 10)
                // Fills in the real percentage immediately instead of waiting for the next session
                // update.
                updateProgress(live)
            } else {
                // The QR bitmap is only regenerated when the session URL changes.
                if (qrUrl != url || qrBitmap == null) {
                    // Encodes a 420 by 420 matrix with a 3-module quiet zone.
                    val matrix = QRCodeWriter().encode(
                        url, BarcodeFormat.QR_CODE, 420, 420, mapOf(EncodeHintType.MARGIN to 3)
                    )
                    // RGB_565 uses 2 bytes per pixel, enough for black and white: 420 × 420 × 2 =
                    // 352,800 bytes.
                    val bitmap = Bitmap.createBitmap(420, 420, Bitmap.Config.RGB_565)
                    // Writes 176,400 pixels one by one, which the URL cache limits to once per
                    // session URL.
                    for (py in 0 until 420) {
                        for (px in 0 until 420) {
                            bitmap.setPixel(px, py, if (matrix[px, py]) Color.BLACK else Color.WHITE)
                        }
                    }
                    qrUrl = url
                    qrBitmap = bitmap
                }
                add(ImageView(this).apply {
                    setImageBitmap(qrBitmap)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    // Height is 60% of the screen width in dp, capped at 138: 192dp gives 115,
                    // while 240dp gives 144, capped to 138.
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp((resources.configuration.screenWidthDp * 0.6f).roundToInt().coerceAtMost(138))
                    )
                    contentDescription = getString(R.string.scan_code_description)
                }, 14)
                add(line(getString(R.string.watch_scan_to_send), 20f, bold = true), 12)
                add(line(getString(R.string.watch_scan_description), 13f, -4_737_330), 8)
                add(line(url, 12f, colors.POSITIVE).apply {
                    // Forced left-to-right so the URL reads correctly in right-to-left locales;
                    // selectable so it can be copied.
                    textDirection = View.TEXT_DIRECTION_LTR
                    setTextIsSelectable(true)
                }, 10)
            }
            button(getString(R.string.watch_end_session), false) {
                stopService(Intent(this, ReceiveService::class.java))
                // Redraws immediately instead of waiting for the session observer.
                refresh()
            }
            // Returning here skips the Wi-Fi and privacy buttons on the session screens.
            return
        }

        val header = LinearLayout(this).apply {
            gravity = Gravity.CENTER
        }
        header.addView(ImageView(this).apply {
            setImageResource(R.drawable.pakkit_icon)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(dp(30), dp(30)))
        header.addView(line(getString(R.string.pakkit_name), 22f, bold = true), LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            leftMargin = dp(6)
        })
        add(header, 12)
        if (live.active) {
            badge(getString(R.string.watch_finding_wi_fi))
            add(line(live.detail, 13f, -4_737_330), 12)
            button(getString(R.string.watch_end_session), false) {
                stopService(Intent(this, ReceiveService::class.java))
            }
        } else {
            button(getString(R.string.watch_start_receiving)) {
                startReceiving()
            }
            add(line(getString(R.string.brand_tagline), 12f, colors.BADGE), 14)
            // Shows the session detail only when it differs from a fresh Receiving.State default
            // and from the stop message.
            if (live.detail != Receiving.State().detail && live.detail != "Receiving stopped") {
                add(line(live.detail, 13f, -4_737_330), 12)
            }
        }
        button(getString(R.string.watch_wi_fi), false) {
            // Opens Wi-Fi settings by action string; if no activity handles it, the error line
            // replaces the crash.
            runCatching { startActivity(Intent("android.settings.WIFI_SETTINGS")) }.onFailure {
                error = getString(R.string.watch_wifi_unavailable)
                refresh()
            }
        }
        if (!live.active) {
            button(getString(R.string.watch_privacy), false) {
                startActivity(Intent(this, AboutActivity::class.java))
            }
        }
    }

    /**
     * Percent is received over total, truncated and clamped to 0..100: 3,500,000 of 10,000,000
     * gives 35. Callers only reach this with total above zero. At 100 the title and detail switch
     * to the finishing texts. Each view is written only when its text actually changes.
     */
    private fun updateProgress(live: Receiving.State) {
        val percent = (live.received.toDouble() / live.total * 100.0).toInt().coerceIn(0, 100)
        val title = getString(if (percent == 100) R.string.watch_just_checking else R.string.watch_on_its_way)
        val detail = getString(
            if (percent == 100) R.string.watch_getting_your_app_ready else R.string.watch_keep_your_browser_open
        )
        if (progressTitle?.text != title) {
            progressTitle?.text = title
        }
        if (progressDetail?.text != detail) {
            progressDetail?.text = detail
        }
        val label = "$percent%"
        // The bar and its spoken description follow the label, so they update only when the
        // whole-number percent moves.
        if (progressPercent?.text != label) {
            progressPercent?.text = label
            progressBar?.progress = percent
            progressBar?.contentDescription = getString(R.string.watch_percent_received, percent)
        }
    }

    /**
     * Clears any earlier error; only a failed service start redraws here, with the error shown.
     */
    private fun startReceiving() {
        error = null
        runCatching { startForegroundService(Intent(this, ReceiveService::class.java)) }.onFailure {
            error = getString(R.string.watch_connection_error)
            refresh()
        }
    }

    /**
     * Answers are keyed by the request id, so a decision applies to the request that was shown.
     */
    private fun browserRequest(request: BrowserAccess.Request) {
        add(line(getString(R.string.watch_connect_browser), 21f, bold = true), 8)
        add(line(request.label, 15f, -4_737_330), 10)
        add(line(request.address, 12f, -4_737_330), 5)
        button(getString(R.string.watch_allow_browser)) {
            Receiving.answerBrowser(request.id, true)
        }
        button(getString(R.string.watch_not_now), false) {
            Receiving.answerBrowser(request.id, false)
        }
        button(getString(R.string.watch_end_session), false) {
            stopService(Intent(this, ReceiveService::class.java))
        }
    }

    /**
     * Builds the pending-app screen in order: status icon, title, size summary, a status line,
     * then the actions for the install state.
     */
    private fun incoming(job: PendingApk) {
        val apk = job.apk
        val state = job.state
        when (state) {
            InstallState.INSTALLED -> statusIcon(Glyph.CHECK, true)
            InstallState.FAILED -> statusIcon(Glyph.ALERT, false)
            else -> parcel(32)
        }
        when (state) {
            InstallState.INSTALLED -> {
                add(line(getString(R.string.watch_all_yours), 22f, bold = true), 5)
                add(line(apk.label, 16f, bold = true), 10)
            }
            InstallState.FAILED -> {
                add(line(getString(R.string.watch_couldn_t_install), 22f, bold = true), 5)
                add(line(apk.label, 16f), 10)
            }
            else -> add(line(apk.label, 20f, bold = true), 5)
        }
        // Size in MiB to one decimal: 5,242,880 bytes gives 5.0. String.format uses the default
        // locale's decimal mark.
        add(line(getString(
            R.string.watch_app_summary, apk.version, String.format("%.1f", apk.bytes / 1_048_576.0)
        ), 12f, -4_737_330), 7)
        // While busy, a neutral line replaces the badge or the job detail.
        if (busy) {
            add(line(getString(R.string.watch_getting_ready), 13f, -4_737_330), 12)
        } else if (state == InstallState.READY) {
            badge(getString(R.string.watch_ready_to_install), true)
        } else if (state != InstallState.INSTALLED) {
            add(line(job.detail, 13f, -4_737_330), 12)
        }
        when (state) {
            InstallState.INSTALLED -> {
                button(getString(R.string.watch_open_app)) {
                    launch(apk.packageName)
                }
                button(getString(R.string.watch_done), false) {
                    dismiss(job)
                }
            }
            InstallState.FAILED, InstallState.READY -> {
                // Install is offered only if the stored file still exists, while removal is always
                // offered.
                if (store.file(job.id).exists()) {
                    if (packageManager.canRequestPackageInstalls()) {
                        val label = if (state == InstallState.FAILED) {
                            getString(R.string.watch_try_again)
                        } else {
                            getString(R.string.watch_install)
                        }
                        button(label) {
                            install(job)
                        }
                    } else {
                        add(line(getString(R.string.watch_permission_description), 13f, -4_737_330), 10)
                        button(getString(R.string.watch_allow_installs)) {
                            // Set before leaving, so onResume can start the install when the user
                            // comes back with the permission granted.
                            requestedInstallId = job.id
                            settings()
                        }
                        button(getString(R.string.watch_google_play), false) {
                            play()
                        }
                    }
                }
                button(getString(R.string.watch_remove_file), false) {
                    dismiss(job)
                }
            }
            InstallState.CONFIRM -> {
                // Continue appears only when PendingApproval holds an intent for this very app;
                // otherwise a recovery hint is shown.
                if (PendingApproval.intent != null && PendingApproval.id == job.id) {
                    button(getString(R.string.watch_continue)) {
                        // Re-read at tap time, since the approval may have been cleared after this
                        // button was built.
                        val confirm = PendingApproval.intent ?: return@button
                        runCatching { startActivity(confirm) }.onFailure {
                            error = getString(R.string.watch_approval_error)
                            refresh()
                        }
                    }
                } else {
                    add(line(getString(R.string.watch_approval_recovery), 12f, -4_737_330), 10)
                }
                button(getString(R.string.watch_try_again), false) {
                    install(job)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) {
                    button(getString(R.string.watch_enable_alerts), false) {
                        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 52)
                    }
                }
            }
            InstallState.INSTALLING -> {
                add(line(getString(R.string.watch_installing_description), 12f, -4_737_330), 10)
                button(getString(R.string.watch_try_again), false) {
                    install(job)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Handles the answer to the notification request from either alerts button, whatever the
        // result. It notifies InstallReceiver, sends the running service a new start while a
        // session is active, and redraws.
        if (requestCode == 52) {
            InstallReceiver.notifyApproval(this)
            if (Receiving.state.active) {
                startService(Intent(this, ReceiveService::class.java))
            }
            refresh()
        }
    }

    private fun settings() {
        // On failure requestedInstallId is cleared, so onResume does not start an install the user
        // never reached settings for.
        runCatching { startActivity(ApkInstaller.settings(this)) }.onFailure {
            requestedInstallId = null
            error = getString(R.string.watch_permission_unavailable)
            refresh()
        }
    }

    /**
     * Returns early while busy, and sends the user to settings when installs are not allowed.
     * Otherwise it sets busy and redraws with disabled buttons before the background install
     * begins.
     */
    private fun install(job: PendingApk) {
        if (busy) return
        if (!packageManager.canRequestPackageInstalls()) {
            settings()
            return
        }
        busy = true
        error = null
        refresh()
        io.execute {
            // Any exception from the installer is captured and carried back to the main thread
            // instead of being thrown on io.
            val result = runCatching { ApkInstaller(applicationContext).install(job) }
            runOnUiThread {
                result.exceptionOrNull()?.let {
                    // The error is mapped to a user message, with the save-error string as the
                    // fallback.
                    error = it.userMessage(getString(R.string.watch_save_error))
                }
                // busy is reset on success and failure alike before the redraw, so the buttons are
                // enabled again.
                busy = false
                refresh()
            }
        }
    }

    private fun dismiss(job: PendingApk) {
        // Clears any held approval first, so no approval intent remains for an app that is being
        // removed.
        PendingApproval.clear()
        runCatching { store.dismiss(job.id) }.exceptionOrNull()?.let {
            error = it.userMessage("Couldn’t remove this app. Try again.")
        }
        refresh()
    }

    /**
     * On Android 13 and later this sends the launch IntentSender. Earlier versions require a
     * launch intent, and a missing launcher throws inside runCatching. Any failure shows the
     * launch error.
     */
    private fun launch(packageName: String) {
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getLaunchIntentSenderForPackage(packageName)
                    .sendIntent(this, 0, null, null, null)
            } else {
                val launchIntent = checkNotNull(packageManager.getLaunchIntentForPackage(packageName)) { "No launcher" }
                startActivity(launchIntent)
            }
        }.onFailure {
            error = getString(R.string.watch_launch_unavailable)
            refresh()
        }
    }

    private fun play() {
        runCatching {
            // Opens a store search through the market scheme; when nothing handles it, the error
            // line is shown instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=wear%20os&c=apps")))
        }.onFailure {
            error = getString(R.string.watch_play_unavailable)
            refresh()
        }
    }
}

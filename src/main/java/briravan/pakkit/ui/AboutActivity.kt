/*
 * Builds one column holding two legal texts and shows it as the screen. Each text is read in full
 * from an app asset and placed under its heading. The nested section function appends a heading
 * and a body to the shared column, so the order of the section calls is the order on screen. The
 * column goes into the scroll view only after both sections are filled.
 */
package briravan.pakkit.ui

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import briravan.pakkit.R

/** The privacy notice and the licences: the same legal texts that the browser page links. */
class AboutActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = WatchDesign.dp(this, 26)
        val column = WatchDesign.column(this).apply {
            setPadding(padding, WatchDesign.dp(this@AboutActivity, 16), padding, WatchDesign.dp(this@AboutActivity, 44))
        }
        fun section(title: Int, asset: String) {
            column.addView(WatchDesign.text(this, getString(title), 18f, WatchColors.TEXT, true).apply {
                gravity = Gravity.CENTER
                isAccessibilityHeading = true
            })
            // The asset is read whole as UTF-8 and closed by use. A missing asset throws here,
            // inside onCreate, so the screen fails to open rather than showing an empty section.
            val body = assets.open(asset).use { it.readBytes().toString(Charsets.UTF_8) }
            // The body spans the column's width with wrapped height, and its margins space it 8 dp
            // below its heading and 16 dp above the next heading.
            column.addView(
                WatchDesign.text(this, body, 13f, WatchColors.TEXT, false),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { topMargin = WatchDesign.dp(this@AboutActivity, 8); bottomMargin = WatchDesign.dp(this@AboutActivity, 16) },
            )
        }
        section(R.string.watch_privacy, "legal/privacy.txt")
        section(R.string.watch_licenses, "legal/licenses.txt")
        setContentView(RoundScrollView(this).apply {
            setBackgroundColor(Color.BLACK)
            // Focus is what lets the scroll view take the crown's rotary input; without it the
            // texts would scroll only by touch.
            isFocusable = true
            isFocusableInTouchMode = true
            addView(column)
        })
    }
}

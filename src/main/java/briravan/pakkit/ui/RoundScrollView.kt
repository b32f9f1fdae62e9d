package briravan.pakkit.ui

import android.content.Context
import android.widget.ScrollView

/**
 * The scroll container of every watch screen. It fills the round display and, once focused, takes
 * the crown's rotary input, which ScrollView turns into scrolling.
 */
class RoundScrollView(context: Context) : ScrollView(context) {
    init {
        isFillViewport = true
        isVerticalScrollBarEnabled = true
    }
}

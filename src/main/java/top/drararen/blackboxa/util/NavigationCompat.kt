/*
 * Supports remote and D-pad navigation. It detects devices that favour remote input, gives
 * focusable items a scale and elevation highlight, and prepares RecyclerViews so raised items are
 * not clipped and focus goes to their children. It also retries focusing the first list item
 * before moving focus to a fallback view, and classifies confirm and direction keys.
 */
package top.drararen.blackboxa.util

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

object NavigationCompat {
    fun prefersRemoteNavigation(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val isTelevision = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        val packageManager = context.packageManager
        val hasLeanback = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        val hasTouchScreen = packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        // Any one signal is enough, e.g. a device that lacks the touchscreen feature counts as
        // remote-first.
        return isTelevision || hasLeanback || !hasTouchScreen
    }

    fun configureFocusableItem(view: View, focusedScale: Float = 1.04f) {
        // Captured once; losing focus restores this value, so reconfiguring a view while it is
        // focused would capture the raised elevation.
        val normalElevation = view.elevation
        view.isFocusable = true
        // Touch taps click directly instead of first taking focus.
        view.isFocusableInTouchMode = false
        view.isClickable = true
        view.setOnFocusChangeListener { target, hasFocus ->
            target.animate().cancel()
            target.animate()
                .scaleX(if (hasFocus) focusedScale else 1f)
                .scaleY(if (hasFocus) focusedScale else 1f)
                .setDuration(100L)
                .start()
            target.elevation = if (hasFocus) normalElevation + 12f else normalElevation
        }
    }

    fun configureRecyclerView(recyclerView: RecyclerView) {
        recyclerView.isFocusable = false
        // Lets scaled and raised items draw past the list's bounds and padding.
        recyclerView.clipChildren = false
        recyclerView.clipToPadding = false
        recyclerView.setPreserveFocusAfterLayout(true)
        // The list takes focus only when no child accepts it.
        recyclerView.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    }

    fun requestFirstItemFocus(recyclerView: RecyclerView, fallback: View? = null) {
        requestFirstItemFocus(recyclerView, fallback, 0)
    }

    private fun requestFirstItemFocus(recyclerView: RecyclerView, fallback: View?, attempt: Int) {
        // The first attempt runs on the next pass of the message loop, and each retry waits 100
        // ms. Attempts 0 through 9 make ten tries in all, about 900 ms, before the fallback.
        val delay = if (attempt == 0) 0L else 100L
        recyclerView.postDelayed({
            // Stays null until position 0 has been laid out.
            val firstItem = recyclerView.findViewHolderForAdapterPosition(0)?.itemView
            if (firstItem?.requestFocus() == true) return@postDelayed

            // Scrolling brings position 0 into layout so a later attempt can find its holder.
            if ((recyclerView.adapter?.itemCount ?: 0) > 0) recyclerView.scrollToPosition(0)
            if (attempt < 9) {
                requestFirstItemFocus(recyclerView, fallback, attempt + 1)
            } else {
                // With a null fallback, nothing receives focus.
                fallback?.requestFocus()
            }
        }, delay)
    }

    fun isConfirmKey(keyCode: Int): Boolean {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            keyCode == KeyEvent.KEYCODE_SPACE ||
            keyCode == KeyEvent.KEYCODE_ENTER ||
            keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
    }

    fun isDirectionalKey(keyCode: Int): Boolean {
        // Covers the four D-pad arrows, which are consecutive key codes; D-pad center falls
        // outside this range.
        return keyCode in KeyEvent.KEYCODE_DPAD_UP..KeyEvent.KEYCODE_DPAD_RIGHT ||
            keyCode == KeyEvent.KEYCODE_TAB
    }
}

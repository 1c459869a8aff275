package top.drararen.blackboxa.view.main

import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.core.view.updateMargins
import cbfg.rvadapter.RVHolder
import cbfg.rvadapter.RVHolderFactory
import top.drararen.blackboxa.R
import top.drararen.blackboxa.bean.AppInfo
import top.drararen.blackboxa.databinding.ItemAppBinding
import top.drararen.blackboxa.util.NavigationCompat
import top.drararen.blackboxa.view.apps.AppGridUiMetrics
import top.drararen.blackboxa.view.apps.AppKeyboardMovePolicy
import top.drararen.blackboxa.view.apps.CountdownDisplayState
import top.drararen.blackboxa.view.apps.ResetCountdownBinder

/** Grid cells of one user's apps, sized by the grid metrics. */
internal class AppsAdapter(
    private val userId: Int,
    private val displayState: CountdownDisplayState,
    private val metrics: AppGridUiMetrics,
    private val onMove: (position: Int, direction: Int) -> Unit
) : RVHolderFactory() {

    inner class AppsVH(itemView: View) : RVHolder<AppInfo>(itemView) {
        val binding = ItemAppBinding.bind(itemView)
        private val countdown = ResetCountdownBinder(binding, userId, displayState)

        init {
            NavigationCompat.configureFocusableItem(itemView, metrics.focusedScale)
            applyMetrics(binding)
            // Ctrl with left/right moves the focused app one place.
            itemView.setOnKeyListener { _, keyCode, event ->
                val direction = when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> AppKeyboardMovePolicy.PREVIOUS
                    KeyEvent.KEYCODE_DPAD_RIGHT -> AppKeyboardMovePolicy.NEXT
                    else -> return@setOnKeyListener false
                }
                if (!event.isCtrlPressed) return@setOnKeyListener false
                if (event.action == KeyEvent.ACTION_DOWN) onMove(bindingAdapterPosition, direction)
                true
            }
        }

        override fun setContent(item: AppInfo, isSelected: Boolean, payload: Any?) {
            if (payload != PAYLOAD_COUNTDOWN) {
                binding.icon.setImageDrawable(item.icon)
                binding.name.text = item.name
                binding.cornerLabel.isVisible = item.isXpModule
            }
            countdown.bind(item, System.currentTimeMillis(), animateUrgency = true)
        }
    }

    override fun createViewHolder(parent: ViewGroup, viewType: Int, item: Any): RVHolder<*> {
        return AppsVH(inflate(R.layout.item_app, parent))
    }

    private fun applyMetrics(binding: ItemAppBinding) {
        binding.root.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            updateMargins(metrics.cardMarginPx, metrics.cardMarginPx, metrics.cardMarginPx, metrics.cardMarginPx)
        }
        binding.root.setPadding(metrics.cardPaddingPx, metrics.cardPaddingPx, metrics.cardPaddingPx, metrics.cardPaddingPx)
        binding.root.minimumHeight = metrics.cardMinHeightPx
        binding.iconWell.updateLayoutParams {
            width = metrics.iconWellPx
            height = metrics.iconWellPx
        }
        binding.icon.setPadding(metrics.iconPaddingPx, metrics.iconPaddingPx, metrics.iconPaddingPx, metrics.iconPaddingPx)
        binding.name.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            height = metrics.nameHeightPx
            topMargin = metrics.nameMarginTopPx
        }
        binding.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, metrics.nameTextSizePx.toFloat())
        binding.resetCountdownPanel.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            height = metrics.countdownHeightPx
            topMargin = metrics.countdownMarginTopPx
        }
        binding.resetCountdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, metrics.countdownTextSizePx.toFloat())
    }

    companion object {
        /** Rebinds only the countdown panel. */
        const val PAYLOAD_COUNTDOWN = "countdown"
    }
}

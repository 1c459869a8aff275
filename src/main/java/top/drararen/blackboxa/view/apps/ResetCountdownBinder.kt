/*
 * Draws one app row's reset-countdown panel, and a shared display flag decides whether the panel
 * appears at all. bind leaves the panel in one of three states: gone when the flag is off,
 * invisible but still taking up space for items flagged isXpModule or when no snapshot can be
 * read, or visible with colour, label, progress and an optional pulse built from the snapshot.
 * Each path that hides the panel first clears the text, description, progress and icon alpha, so
 * nothing from an earlier bind stays on screen. The caller's nowMillis drives both the snapshot
 * and the pulse phase.
 */
package top.drararen.blackboxa.view.apps

import android.content.res.ColorStateList
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import top.drararen.blackboxa.R
import top.drararen.blackboxa.app.AutomaticRecloneCountdown
import top.drararen.blackboxa.bean.AppInfo
import top.drararen.blackboxa.databinding.ItemAppBinding

internal class ResetCountdownBinder(
    private val binding: ItemAppBinding,
    private val userId: Int,
    private val displayState: CountdownDisplayState
) {
    /**
     * animateUrgency only controls the icon pulse, while the colours and label come from the
     * snapshot alone.
     */
    fun bind(item: AppInfo, nowMillis: Long, animateUrgency: Boolean) {
        if (!displayState.enabled) {
            hideCompletely()
            return
        }

        if (item.isXpModule) {
            reserveWithoutDisplaying()
            return
        }

        // Any exception from the lookup is logged and then handled like a missing snapshot, so the
        // panel stays invisible and the bind does not fail.
        val snapshot = runCatching {
            AutomaticRecloneCountdown.snapshotForPackage(
                item.packageName,
                userId,
                nowMillis
            )
        }.onFailure {
            Log.w("AppsAdapter", "Unable to read reset countdown for ${item.packageName}", it)
        }.getOrNull()

        if (snapshot == null) {
            reserveWithoutDisplaying()
            return
        }

        val context = binding.root.context
        // CRITICAL and DUE share the same colour, and the when expression must cover every band.
        val accentRes = when (snapshot.band) {
            AutomaticRecloneCountdown.Band.SAFE -> R.color.activation_accent
            AutomaticRecloneCountdown.Band.INFORMATION -> R.color.activation_cyan
            AutomaticRecloneCountdown.Band.WARNING -> R.color.activation_warning
            AutomaticRecloneCountdown.Band.CRITICAL,
            AutomaticRecloneCountdown.Band.DUE -> R.color.reuse_countdown_critical
        }
        val accent = ContextCompat.getColor(context, accentRes)
        val tint = ColorStateList.valueOf(accent)

        // For example, if displayTime reports 2 days, the label uses the plural days format around
        // the clock string, and with 0 days it is only the clock string.
        val label = if (snapshot.isDue) {
            context.getString(R.string.reset_countdown_due)
        } else {
            val time = AutomaticRecloneCountdown.displayTime(snapshot.remainingMillis)
            context.getString(R.string.reset_countdown_clock_hours, time.clock).let { clock ->
                if (time.days > 0) {
                    context.resources.getQuantityString(
                        R.plurals.reset_countdown_days,
                        time.days,
                        time.days,
                        clock
                    )
                } else {
                    clock
                }
            }
        }

        binding.resetCountdownPanel.isVisible = true
        // The due state uses a fixed accessibility text instead of wrapping the label.
        binding.resetCountdownPanel.contentDescription = if (snapshot.isDue) {
            context.getString(R.string.reset_countdown_due_accessibility)
        } else {
            context.getString(R.string.reset_countdown_accessibility, label)
        }
        binding.resetCountdownText.text = label
        binding.resetCountdownText.setTextColor(accent)
        binding.resetCountdownIcon.imageTintList = tint
        binding.resetCountdownProgress.progressTintList = tint
        // max is set before progress so the value is clamped against the current range and not an
        // earlier one.
        binding.resetCountdownProgress.max = AutomaticRecloneCountdown.PROGRESS_MAX
        binding.resetCountdownProgress.progress = snapshot.progress

        // Any alpha animation from an earlier bind is stopped before a new one starts or alpha is
        // reset.
        binding.resetCountdownIcon.animate().cancel()
        if (snapshot.isUrgent && animateUrgency) {
            // Pulse the icon by alternating its alpha every second.
            val alpha = if ((nowMillis / 1_000L) % 2L == 0L) 0.55f else 1f
            // At nowMillis 4_500 the second is 4, which is even, so the icon fades to 0.55, and at
            // 5_200 it goes back to 1, each change taking 420 ms.
            binding.resetCountdownIcon.animate().alpha(alpha).setDuration(420L).start()
        } else {
            // Alpha is pinned to 1 so an earlier pulse cannot leave the icon dimmed.
            binding.resetCountdownIcon.alpha = 1f
        }
    }

    /**
     * Being gone frees the panel's layout space, unlike reserveWithoutDisplaying.
     */
    fun hideCompletely() {
        clearVisualState()
        binding.resetCountdownPanel.isGone = true
    }

    /**
     * Being invisible keeps the panel's space, so the row layout matches rows that show a
     * countdown.
     */
    private fun reserveWithoutDisplaying() {
        clearVisualState()
        binding.resetCountdownPanel.isInvisible = true
    }

    /**
     * Stops the pulse and empties every value that bind writes, except the colours and max.
     */
    private fun clearVisualState() {
        binding.resetCountdownIcon.animate().cancel()
        binding.resetCountdownIcon.alpha = 1f
        binding.resetCountdownText.text = null
        binding.resetCountdownPanel.contentDescription = null
        binding.resetCountdownProgress.progress = 0
    }
}

/*
 * Turns a persisted automatic-reclone start time and the profile's schedule into a Snapshot of
 * remaining time, progress and urgency band, and formats remaining time for display.
 * snapshotForPackage resolves the canonical profile and loads stored state. It discards state
 * recorded under a different profile, then hands the arithmetic to fromClock.
 */
package top.drararen.blackboxa.app

import java.util.Locale
import kotlin.math.roundToInt
import top.drararen.blackbox.compat.BoxSpaceCompatibilityProfile

/**
 * Projection of a persisted automatic-reclone clock into countdown snapshots.
 */
object AutomaticRecloneCountdown {
    /**
     * Progress is counted in thousandths of the interval, so 1000 means the whole interval
     * remains.
     */
    const val PROGRESS_MAX = 1_000

    private const val MILLIS_PER_HOUR = 60L * 60L * 1_000L
    private const val SECONDS_PER_DAY = 24L * 60L * 60L
    private const val INFORMATION_THRESHOLD_MILLIS = 12L * MILLIS_PER_HOUR
    private const val WARNING_THRESHOLD_MILLIS = 3L * MILLIS_PER_HOUR
    private const val SAFE_THRESHOLD_MILLIS = 2L * SECONDS_PER_DAY * 1_000L

    enum class Band { SAFE, INFORMATION, WARNING, CRITICAL, DUE }

    data class Snapshot(
        val profile: String,
        val intervalMillis: Long,
        val startedAtMillis: Long,
        val remainingMillis: Long,
        val progress: Int,
        val band: Band,
    ) {
        val isDue: Boolean get() = band == Band.DUE
        val isUrgent: Boolean get() = band == Band.CRITICAL || band == Band.DUE
    }

    data class DisplayTime(val days: Int, val clock: String)

    /** Reads the durable clock for [packageName] and [userId], if one exists. */
    fun snapshotForPackage(
        packageName: String,
        userId: Int,
        nowMillis: Long = System.currentTimeMillis(),
    ): Snapshot? {
        val profile = AutomaticRecloneManager.canonicalProfile(packageName, userId)
        val schedule = AutomaticReclonePolicy.scheduleFor(profile)
        val state = BoxSpaceCompatibilityProfile.automaticRecloneStateForPackage(
            packageName,
            userId,
        ) ?: return null
        if (state.profile != profile) return null
        return fromClock(profile, schedule, state.startedAtMillis, nowMillis)
    }

    internal fun fromClock(
        profile: String,
        schedule: AutomaticReclonePolicy.Schedule,
        startedAtMillis: Long,
        nowMillis: Long,
    ): Snapshot? {
        // A disabled schedule, an unset start time or a clock earlier than the start yields no
        // snapshot instead of a negative elapsed time.
        if (!schedule.enabled || startedAtMillis <= 0L || nowMillis < startedAtMillis) return null
        val interval = schedule.intervalMillis
        val remaining = (interval - (nowMillis - startedAtMillis)).coerceAtLeast(0L)
        val band = bandFor(remaining)
        // A nonzero remainder is clamped to at least 1, so only a due clock shows 0. For example,
        // 1 ms left of a 24 h interval rounds to 0 but becomes 1.
        val progress = when {
            remaining == 0L -> 0
            else -> ((remaining.toDouble() / interval.toDouble()) * PROGRESS_MAX)
                .roundToInt()
                .coerceIn(1, PROGRESS_MAX)
        }
        return Snapshot(profile, interval, startedAtMillis, remaining, progress, band)
    }

    fun displayTime(remainingMillis: Long): DisplayTime {
        // Rounds up to whole seconds, so 1 ms shows 00:00:01. For example, 90,061,500 ms becomes
        // 90,062 s, which is 1 day and 01:01:02.
        val totalSeconds =
            if (remainingMillis > 0L) (remainingMillis + 999L) / 1_000L else 0L
        val days = totalSeconds / SECONDS_PER_DAY
        val clockSeconds = totalSeconds % SECONDS_PER_DAY
        val hours = clockSeconds / 3_600L
        val minutes = (clockSeconds % 3_600L) / 60L
        val seconds = clockSeconds % 60L
        return DisplayTime(
            days = days.toInt(),
            clock = String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, seconds),
        )
    }

    /**
     * Strict comparisons run from the largest threshold down. For example, 5 h left is WARNING,
     * while exactly 3 h is CRITICAL.
     */
    private fun bandFor(remainingMillis: Long): Band = when {
        remainingMillis <= 0L -> Band.DUE
        remainingMillis > SAFE_THRESHOLD_MILLIS -> Band.SAFE
        remainingMillis > INFORMATION_THRESHOLD_MILLIS -> Band.INFORMATION
        remainingMillis > WARNING_THRESHOLD_MILLIS -> Band.WARNING
        else -> Band.CRITICAL
    }
}

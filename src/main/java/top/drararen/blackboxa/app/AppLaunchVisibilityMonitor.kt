/*
 * Polls the virtual activity manager every 200 ms until a launched package shows stable
 * visibility, dies, is cancelled, or passes 45 seconds. Visibility evidence is either a foreground
 * report or two consecutive samples where the host is not resumed while the package runs. After
 * the first evidence, the process must still be running six seconds later to count as visible.
 * Three consecutive not-running samples after the process was once seen running end the wait
 * early.
 */
package top.drararen.blackboxa.app

import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.delay
import top.drararen.blackbox.BlackBoxCore

internal object AppLaunchVisibilityMonitor {
    enum class Outcome { VISIBLE, DIED_EARLY, CANCELLED, TIMED_OUT }

    private const val TAG = "AppLaunchVisibility"

    const val POLL_INTERVAL_MS = 200L
    const val FOREGROUND_TIMEOUT_MS = 45_000L
    /** How long after the first visibility evidence a running process is considered stable. */
    const val STABILITY_WINDOW_MS = 6_000L
    /**
     * Counted only after the process has been seen running; three samples span about 400 ms of
     * polling.
     */
    const val PROCESS_STOP_CONFIRMATIONS = 3
    /**
     * Consecutive samples with the host not resumed and the process running that count as
     * visibility evidence.
     */
    const val HOST_TRANSITION_CONFIRMATIONS = 2

    suspend fun awaitVisible(
        packageName: String,
        userId: Int,
        isCancelled: () -> Boolean,
        isHostResumed: () -> Boolean,
    ): Outcome {
        val deadlineMs = SystemClock.elapsedRealtime() + FOREGROUND_TIMEOUT_MS
        // Zero means no evidence yet; once set it is never cleared, even if the evidence later
        // disappears.
        var foregroundSinceMs = 0L
        var consecutiveStops = 0
        // Stays true once set, so a process that has not started yet is not mistaken for one that
        // died.
        var observedRunning = false
        var hostTransitionSamples = 0

        while (SystemClock.elapsedRealtime() < deadlineMs) {
            if (isCancelled()) return Outcome.CANCELLED

            val virtualActivityManager = BlackBoxCore.getBActivityManager()
            val foregroundForUser =
                runCatching {
                    virtualActivityManager.isPackageForeground(packageName, userId)
                }.getOrDefault(false)
            val runningForUser =
                runCatching {
                    virtualActivityManager.isPackageRunning(packageName, userId)
                }.getOrDefault(false)
            if (runningForUser) observedRunning = true

            consecutiveStops =
                nextStoppedSampleCount(
                    current = consecutiveStops,
                    observedRunning = observedRunning,
                    packageRunning = runningForUser,
                )
            if (consecutiveStops >= PROCESS_STOP_CONFIRMATIONS) {
                Log.w(TAG, "Virtual process died before stable visibility package=$packageName user=$userId")
                return Outcome.DIED_EARLY
            }

            hostTransitionSamples =
                nextTransitionSampleCount(
                    current = hostTransitionSamples,
                    hostResumed = isHostResumed(),
                    packageRunning = runningForUser,
                )
            val visibleEvidence =
                foregroundForUser ||
                    hostTransitionSamples >= HOST_TRANSITION_CONFIRMATIONS
            if (visibleEvidence &&
                foregroundSinceMs == 0L
            ) {
                foregroundSinceMs = SystemClock.elapsedRealtime()
                Log.i(TAG, "Virtual visibility candidate package=$packageName user=$userId")
            }

            // Example: with evidence first at 1,000 ms elapsed, VISIBLE is returned at the first
            // sample at or after 7,000 ms where the package is still running.
            if (foregroundSinceMs > 0L &&
                runningForUser &&
                isStableFor(foregroundSinceMs, SystemClock.elapsedRealtime())
            ) {
                Log.i(TAG, "Virtual activity stable package=$packageName user=$userId")
                return Outcome.VISIBLE
            }

            delay(POLL_INTERVAL_MS)
        }

        Log.w(TAG, "Virtual activity visibility timed out package=$packageName user=$userId")
        // Cancellation is checked again because it can arrive during the final delay.
        return if (isCancelled()) Outcome.CANCELLED else Outcome.TIMED_OUT
    }

    internal fun isStableFor(
        candidateAtMs: Long,
        nowMs: Long,
    ): Boolean = candidateAtMs > 0L && nowMs - candidateAtMs >= STABILITY_WINDOW_MS

    internal fun nextStoppedSampleCount(
        current: Int,
        observedRunning: Boolean,
        packageRunning: Boolean,
    ): Int =
        when {
            // A running sample clears the streak; before the process was ever seen running,
            // not-running samples never accumulate.
            packageRunning -> 0
            observedRunning -> current + 1
            else -> 0
        }

    internal fun nextTransitionSampleCount(
        current: Int,
        hostResumed: Boolean,
        packageRunning: Boolean,
    ): Int = if (hostResumed || !packageRunning) 0 else current + 1
}

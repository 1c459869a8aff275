/*
 * Stops every counted guest application of one virtual user, optionally sparing one package, and
 * reports the outcome as a Result. Both public entry points funnel into
 * stopUserApplicationsExcept. It lists the user's installed packages and narrows them with
 * packagesToStop. For each remaining package it stops the package, resets its activity state and,
 * when the exit cache policy is on, clears its cache. cleanupDelayMs and shouldRun give callers
 * the wait before a cleanup and the gate for running it.
 */
package top.drararen.blackboxa.app

import android.util.Log
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.core.VirtualAppPolicy

object HomeRuntimeCleaner {
    private const val TAG = "HomeRuntimeCleaner"

    const val IDLE_HOME_DELAY_MS = 900L
    const val RECENT_LAUNCH_HOME_DELAY_MS = 10_000L

    /**
     * Counts from one cleanup pass. A package that stops but fails its cache clear adds to both
     * stoppedPackages and failures, so those two can sum past inspectedPackages.
     */
    data class Result(
        val inspectedPackages: Int,
        val stoppedPackages: Int,
        val clearedCaches: Int,
        val failures: Int,
    )

    fun stopUserApplications(
        userId: Int,
        recentlyActivePackageName: String? = null,
    ): Result {
        /**
         * recentlyActivePackageName excludes nothing; it only makes that package's cache eligible
         * for clearing even if it was not seen running.
         */
        return stopUserApplicationsExcept(userId, excludedPackage = null, recentlyActivePackageName)
    }

    /** Keep the selected clone alive while cleaning every other guest runtime. */
    fun stopOtherUserApplications(userId: Int, preservedPackageName: String): Result {
        return stopUserApplicationsExcept(userId, excludedPackage = preservedPackageName, null)
    }

    private fun stopUserApplicationsExcept(
        userId: Int,
        excludedPackage: String?,
        recentlyActivePackageName: String?,
    ): Result {
        val core = BlackBoxCore.get()
        val packages = runCatching {
            packagesToStop(
                core.getInstalledApplications(0, userId).asSequence().mapNotNull { it?.packageName },
                excludedPackage,
            )
        }.onFailure {
            Log.e(TAG, "Unable to list applications for user $userId", it)
        }.getOrNull() ?: return Result(0, 0, 0, failures = 1)
        val cacheCleanupEnabled = ExitCachePolicy.isEnabled(App.context)
        var stopped = 0
        var cacheCleared = 0
        var failures = 0
        packages.forEach { packageName ->
            // Capture the running state before stopPackage() terminates the guest process.
            val wasRunning = runCatching {
                BlackBoxCore.isRunningApplication(packageName, userId)
            }.getOrDefault(false)
            val stoppedPackage = runCatching { core.stopPackage(packageName, userId) }
                .onFailure {
                    Log.e(TAG, "Unable to stop $packageName for user $userId", it)
                }
                .isSuccess
            val clearedActivityState = runCatching {
                BlackBoxCore.getBActivityManager().resetPackageActivityState(packageName, userId)
            }.onFailure {
                Log.e(TAG, "Unable to reset activity state for $packageName user $userId", it)
            }.isSuccess
            // A package counts as stopped only when both the stop and the activity-state reset
            // succeed; otherwise it is one failure and its cache is left alone.
            if (stoppedPackage && clearedActivityState) {
                stopped += 1
                val shouldClearCache = cacheCleanupEnabled &&
                    (wasRunning || packageName == recentlyActivePackageName)
                if (shouldClearCache) {
                    val removed = runCatching { core.clearPackageCache(packageName, userId) }
                        .onFailure {
                            Log.e(TAG, "Unable to clear cache for $packageName user $userId", it)
                        }.getOrDefault(-1)
                    if (removed >= 0) {
                        cacheCleared += 1
                        Log.i(TAG, "Cleared cache for $packageName user=$userId entries=$removed")
                    } else {
                        failures += 1
                    }
                }
            } else {
                failures += 1
            }
        }
        return Result(packages.size, stopped, cacheCleared, failures)
    }

    internal fun packagesToStop(
        packageNames: Sequence<String>,
        preservedPackageName: String?,
    ): List<String> {
        // Example: ["a", "b", "a", "c"] with "b" preserved, all passing countsTowardsLimit, gives
        // ["a", "c"]; distinct keeps first-seen order.
        return packageNames
            .filter(VirtualAppPolicy::countsTowardsLimit)
            .filterNot { it == preservedPackageName }
            .distinct()
            .toList()
    }

    internal fun cleanupDelayMs(hasRecentlyActivePackage: Boolean): Long {
        return if (hasRecentlyActivePackage) RECENT_LAUNCH_HOME_DELAY_MS else IDLE_HOME_DELAY_MS
    }

    internal fun shouldRun(uiEligible: Boolean, activeApplicationForeground: Boolean): Boolean {
        return uiEligible && !activeApplicationForeground
    }
}

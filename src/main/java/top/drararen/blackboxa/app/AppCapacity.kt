/*
 * Applies a per-user cap on how many installed applications count towards a limit. The count comes
 * from VirtualAppPolicy applied to BlackBoxCore's installed list for that user. canAdd combines
 * that count with policy exemptions and existing installs.
 */
package top.drararen.blackboxa.app

import android.util.Log
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.core.VirtualAppPolicy

object AppCapacity {
    private const val TAG = "AppCapacity"

    /**
     * A failed query is logged and reported as zero, so isAtLimit then answers false and canAdd
     * allows the addition.
     */
    fun count(userId: Int): Int = runCatching {
        VirtualAppPolicy.countUserApplications(BlackBoxCore.get().getInstalledApplications(0, userId))
    }.onFailure { error ->
        Log.e(TAG, "Unable to count installed applications for user $userId", error)
    }.getOrDefault(0)

    // At most four counted applications per user.
    fun isAtLimit(userId: Int): Boolean = count(userId) >= 4

    fun canAdd(packageName: String, userId: Int): Boolean {
        if (!VirtualAppPolicy.countsTowardsLimit(packageName)) return true

        // If this check fails, the package is treated as new, so it is allowed only while the user
        // is under the cap.
        val alreadyInstalled = runCatching {
            BlackBoxCore.get().isInstalled(packageName, userId)
        }.getOrDefault(false)

        return alreadyInstalled || !isAtLimit(userId)
    }
}

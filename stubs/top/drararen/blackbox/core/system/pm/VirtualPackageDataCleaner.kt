/*
 * Stand-in for the virtualization engine's data cleaner, for tests and runs of this app only; not the
 * engine. Deletes the package's data dir for the user; survivors are the paths left behind.
 */
package top.drararen.blackbox.core.system.pm

import top.drararen.blackbox.core.env.BEnvironment
import top.drararen.blackbox.core.system.CleanupResult

object VirtualPackageDataCleaner {
    fun clearPackageData(packageName: String, userId: Int): CleanupResult {
        val dataDir = BEnvironment.getDataDir(packageName, userId)
        dataDir.deleteRecursively()
        return CleanupResult(if (dataDir.exists()) dataDir.walkBottomUp().map { it.path }.toList() else emptyList())
    }
}

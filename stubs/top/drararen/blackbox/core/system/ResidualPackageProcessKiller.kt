/*
 * Stand-in for the virtualization engine's process cleanup, for tests and runs of this app only; not the
 * engine. A package "process" here is its running mark in BActivityManager.
 */
package top.drararen.blackbox.core.system

import top.drararen.blackbox.BlackBoxCore

/** survivors: what could not be removed. */
class CleanupResult(val survivors: List<String>) {
    val isSuccess: Boolean get() = survivors.isEmpty()
}

object ResidualPackageProcessKiller {
    fun terminate(packageName: String): CleanupResult =
        CleanupResult(BlackBoxCore.getBActivityManager().stopEverywhere(packageName))
}

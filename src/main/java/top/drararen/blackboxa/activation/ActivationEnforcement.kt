/*
 * Stops every installed virtual package for each virtual user, falling back to user 0 when there
 * are none; runCatching swallows any failure.
 */
package top.drararen.blackboxa.activation

import top.drararen.blackbox.BlackBoxCore

object ActivationEnforcement {
    fun stopVirtualPackages() {
        runCatching {
            val core = BlackBoxCore.get()
            val users = core.users.map { it.id }.ifEmpty { listOf(0) }
            users.forEach { userId ->
                core.getInstalledPackages(0, userId).forEach { packageInfo ->
                    core.stopPackage(packageInfo.packageName, userId)
                }
            }
        }
    }
}

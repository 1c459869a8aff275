/*
 * Stand-in for the virtualization engine's app policy, for tests and runs of this app only; not the
 * engine. Google services packages installed by installGms are infrastructure, not user apps.
 */
package top.drararen.blackbox.core

import android.content.pm.ApplicationInfo
import top.drararen.blackbox.BlackBoxCore

object VirtualAppPolicy {
    fun countsTowardsLimit(packageName: String?): Boolean =
        !packageName.isNullOrBlank() && packageName !in BlackBoxCore.GMS_PACKAGES

    fun countUserApplications(applications: List<ApplicationInfo?>): Int =
        applications.mapNotNull { it?.packageName }.filter(::countsTowardsLimit).distinct().size
}

/*
 * Stand-in for the virtualization engine's file layout, for tests and runs of this app only; not the
 * engine. Everything lives under <app data dir>/blackbox.
 */
package top.drararen.blackbox.core.env

import java.io.File
import top.drararen.blackbox.BlackBoxCore

object BEnvironment {
    private fun root(): File = File(BlackBoxCore.getContext().applicationInfo.dataDir, "blackbox")

    internal fun getAppRoot(): File = File(root(), "data/app")

    internal fun getUserRoot(): File = File(root(), "data/user")

    internal fun getAppDir(packageName: String): File = File(getAppRoot(), packageName)

    internal fun getBaseApk(packageName: String): File = File(getAppDir(packageName), "base.apk")

    internal fun getUserDir(userId: Int): File = File(getUserRoot(), userId.toString())

    /** Records which users the package is installed for (see BPackageManager). */
    fun getPackageConf(packageName: String): File = File(getAppDir(packageName), "package.conf")

    fun getDataDir(packageName: String, userId: Int): File = File(getUserDir(userId), packageName)
}

/*
 * Stand-in for the virtualization engine's native storage guards, for tests and runs of this app only;
 * not the engine. The stand-in redirects no storage, so the host's storage is already physical and
 * there is nothing for the guards to undo.
 */
package top.drararen.blackbox.core

object NativeCore {
    @JvmStatic
    fun enableHostStorageGuard(sdkInt: Int, packageName: String) = Unit
}

object HostStorageOsGuard {
    @JvmStatic
    fun install(packageName: String): Boolean = true
}

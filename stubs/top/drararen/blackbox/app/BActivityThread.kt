/*
 * Stand-in for the virtualization engine's guest-process thread, for tests and runs of this app only;
 * not the engine. No guest app runs in this stand-in, so there is no guest package.
 */
package top.drararen.blackbox.app

object BActivityThread {
    @JvmStatic
    fun getAppPackageName(): String? = null

    @JvmStatic
    fun getUserId(): Int = 0
}

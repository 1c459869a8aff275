/*
 * Logs timing checkpoints for one launch flow. start() creates a trace and logs "started". Each
 * mark logs the milliseconds since start and since the previous mark. finish logs a final
 * "finished" mark carrying the success flag.
 */
package top.drararen.blackboxa.app

import android.os.SystemClock
import android.util.Log

class LaunchPerformanceTrace private constructor(
    private val packageName: String,
    private val userId: Int,
    private val flow: String,
) {
    private val startedAt = SystemClock.elapsedRealtime()
    /**
     * Example: marks at 120 ms and 300 ms after start log totalMs=120 stepMs=120, then totalMs=300
     * stepMs=180.
     */
    private var previousAt = startedAt

    fun mark(stage: String, detail: String = "") {
        val now = SystemClock.elapsedRealtime()
        val suffix = detail.takeIf(String::isNotBlank)?.let { " detail=$it" }.orEmpty()
        Log.i(
            TAG,
            "flow=$flow package=$packageName user=$userId stage=$stage " +
                "totalMs=${now - startedAt} stepMs=${now - previousAt}$suffix",
        )
        previousAt = now
    }

    fun finish(success: Boolean, detail: String = "") {
        val suffix = detail.takeIf(String::isNotBlank)?.let { " $it" }.orEmpty()
        mark("finished", "success=$success$suffix")
    }

    companion object {
        private const val TAG = "ReUseLaunchPerf"

        fun start(packageName: String, userId: Int, flow: String): LaunchPerformanceTrace {
            return LaunchPerformanceTrace(packageName, userId, flow).also { it.mark("started") }
        }
    }
}

/*
 * Enqueues one ActivationLeaseExpiryWorker run about a second after an active lease's offline
 * deadline, judged by trusted server time advanced by elapsed realtime on the same boot, else by
 * wall-clock time.
 */
package top.drararen.blackboxa.activation

import android.content.Context
import android.os.SystemClock
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlin.math.max

object ActivationLeaseExpiryScheduler {
    private const val WORK_NAME = "reuse-activation-lease-expiry"

    fun schedule(context: Context) {
        val delayMs = runCatching {
            val app = context.applicationContext
            // Because runCatching is inline, these returns leave schedule itself, so nothing is
            // enqueued.
            val state = ActivationStateStore(app).load() ?: return
            if (state.authorizationStatus != "active" || state.offlineUntilMs <= 0L) return
            val currentBootId = BootIdentity.current()
            val elapsedNow = SystemClock.elapsedRealtime()
            val nowMs = if (state.trustedBootId == currentBootId && elapsedNow >= state.trustedElapsedMs) {
                state.trustedServerTimeMs + (elapsedNow - state.trustedElapsedMs)
            } else {
                System.currentTimeMillis()
            }
            // A deadline 60000 ms ahead gives a 61000 ms delay; a past deadline is clamped to 1000
            // ms.
            max(1000L, state.offlineUntilMs - nowMs + 1000L)
        }.getOrNull() ?: return
        val request = OneTimeWorkRequest.Builder(ActivationLeaseExpiryWorker::class.java)
            .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
            .build()
        // REPLACE drops any pending run, so only the newest delay counts.
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(WORK_NAME)
    }
}

/*
 * Schedules one background retry of activation that waits for a network connection, with a delay
 * that grows from 1 to 60 minutes by attempt number plus random jitter. Both methods use the same
 * unique work name, so a new schedule replaces any pending retry and cancel removes it.
 */
package top.drararen.blackboxa.activation

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit
import kotlin.random.Random

object ActivationRetryScheduler {
    private val delaysMinutes = longArrayOf(1, 5, 15, 30, 60)

    fun schedule(context: Context, attempt: Int = 0) {
        // The attempt is clamped, so negative values use 1 minute and any value from 4 upward uses
        // 60 minutes.
        val base = delaysMinutes[attempt.coerceIn(0, delaysMinutes.lastIndex)]
        // Jitter is under base*12 seconds, a fifth of the delay; e.g. attempt 2 gives 900 s plus
        // 0–179 s. maxOf keeps the upper bound above zero, as nextLong requires.
        val jitter = Random.nextLong(0, maxOf(1L, base * 12L))
        // The attempt number travels with the work as input data under the key "attempt".
        val request = OneTimeWorkRequestBuilder<ActivationRetryWorker>()
            .setInitialDelay(base * 60 + jitter, TimeUnit.SECONDS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setInputData(workDataOf("attempt" to attempt))
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            "reuse-activation-refresh",
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork("reuse-activation-refresh")
    }
}

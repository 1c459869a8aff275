/*
 * On Android 8.0 and later, cancels all of the host's posted notifications and deletes every
 * notification channel it has created, logging any error as a warning.
 */
package top.drararen.blackboxa.app

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log

object HostNotificationPolicy {
    private const val TAG = "HostNotificationPolicy"

    fun enforce(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        runCatching {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancelAll()
            manager.notificationChannels.forEach { manager.deleteNotificationChannel(it.id) }
        }.onFailure {
            Log.w(TAG, "Unable to clear legacy host notification channels", it)
        }
    }
}

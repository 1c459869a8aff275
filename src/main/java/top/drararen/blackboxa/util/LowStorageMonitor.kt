package top.drararen.blackboxa.util

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.StatFs

/** Reads a point-in-time snapshot of private-storage capacity. */
object LowStorageMonitor {
    /** Available-space floor at or below which a low-storage warning is shown. */
    const val PRODUCT_LOW_STORAGE_BYTES: Long = 500L * 1024L * 1024L

    data class Snapshot(
        val availableBytes: Long,
        val totalBytes: Long,
        val warningThresholdBytes: Long,
        val systemReportsLowStorage: Boolean
    ) {
        val isLow: Boolean
            get() = shouldWarn(availableBytes, systemReportsLowStorage)
    }

    /** Returns null rather than reporting a false clear state if filesystem stats are unavailable. */
    fun read(context: Context): Snapshot? = runCatching {
        // Measures the filesystem that holds filesDir.
        val stat = StatFs(context.filesDir.absolutePath)
        Snapshot(
            availableBytes = stat.availableBytes,
            totalBytes = stat.totalBytes,
            warningThresholdBytes = PRODUCT_LOW_STORAGE_BYTES,
            systemReportsLowStorage = systemReportsLowStorage(context)
        )
    }.getOrNull()

    private fun systemReportsLowStorage(context: Context): Boolean = runCatching {
        // A null receiver only fetches the current sticky broadcast without registering. Non-null
        // means the low-storage broadcast is currently in effect.
        @Suppress("DEPRECATION")
        context.registerReceiver(null, IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW)) != null
    }.getOrDefault(false)

    /**
     * The threshold is inclusive, so exactly 500 MiB (524,288,000 bytes) warns. The system signal
     * alone also warns.
     */
    internal fun shouldWarn(availableBytes: Long, systemReportsLowStorage: Boolean): Boolean =
        availableBytes <= PRODUCT_LOW_STORAGE_BYTES || systemReportsLowStorage
}

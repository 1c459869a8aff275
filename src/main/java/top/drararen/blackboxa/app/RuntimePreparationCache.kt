/*
 * Records a SHA-256 fingerprint of an APK per package and user in private SharedPreferences.
 * Callers can then compare a fresh fingerprint against the stored one and skip repeated import
 * work when they match. apkFingerprint builds the value from the APK's path, size, modification
 * time and virtual source. hasValidatedApk compares it, recordValidatedApk stores it after
 * success, and invalidate removes it so the next check fails.
 */
package top.drararen.blackboxa.app

import android.content.Context
import androidx.annotation.VisibleForTesting
import java.io.File
import java.security.MessageDigest

/** Tracks app-controlled runtime state so warm starts can skip unchanged APK import work safely. */
object RuntimePreparationCache {
    private const val PREFS = "reuse_runtime_preparation_cache_v1"
    private const val APK_PREFIX = "apk."

    /**
     * Fields are joined with NUL separators so neighbouring values cannot run together into the
     * same text. Any change in file size or modification time yields a different digest.
     */
    fun apkFingerprint(
        apk: File,
        packageName: String,
        userId: Int,
        virtualSource: String,
    ): String = stableDigest(
        listOf(
            "753",
            packageName,
            userId.toString(),
            apk.absolutePath,
            apk.length().toString(),
            apk.lastModified().toString(),
            virtualSource,
        ).joinToString("\u0000"),
    )

    fun hasValidatedApk(
        context: Context,
        packageName: String,
        userId: Int,
        fingerprint: String,
    ): Boolean = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(apkKey(packageName, userId), null) == fingerprint

    fun recordValidatedApk(
        context: Context,
        packageName: String,
        userId: Int,
        fingerprint: String,
    ) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = apkKey(packageName, userId)
        // Skips the write when the stored value already matches, avoiding a needless preferences
        // edit.
        if (prefs.getString(key, null) == fingerprint) return
        prefs.edit().putString(key, fingerprint).apply()
    }

    /** Call after any mutation outside this cache's APK-preparation ownership. */
    fun invalidate(context: Context, packageName: String, userId: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(apkKey(packageName, userId))
            .apply()
    }

    @VisibleForTesting
    internal fun stableDigest(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * The key is the prefix, the user id and a hex digest of the package name, e.g. "apk.0."
     * followed by 64 hex characters, so each user gets its own entry.
     */
    private fun apkKey(packageName: String, userId: Int): String =
        "$APK_PREFIX$userId.${stableDigest(packageName)}"
}

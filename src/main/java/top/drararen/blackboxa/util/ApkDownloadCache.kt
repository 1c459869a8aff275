/*
 * Resolves purpose-specific download folders under one root in the app cache directory, creating
 * each on request, and deletes that root plus a legacy folder in files storage at most once per
 * process. The folder getters and the cleanup share only the `cleanedThisProcess` flag. A getter
 * called after cleanup simply recreates its folder.
 */
package top.drararen.blackboxa.util

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/** Private cache directories for temporary APK downloads. */
object ApkDownloadCache {
    private const val ROOT = "reuse_apk_downloads"
    private const val APPLICATIONS = "applications"
    private const val UPDATES = "updates"
    private const val SHORTCUTS = "shortcuts"
    private const val LEGACY_UPDATES = "reuse_updates"
    /**
     * Set before any deletion runs, so even a failed cleanup is never retried in the same process.
     */
    private val cleanedThisProcess = AtomicBoolean(false)

    fun applicationsDirectory(context: Context): File =
        child(context.cacheDir, ROOT, APPLICATIONS).apply { mkdirs() }

    fun updatesDirectory(context: Context): File =
        child(context.cacheDir, ROOT, UPDATES).apply { mkdirs() }

    fun shortcutsDirectory(context: Context): File =
        child(context.cacheDir, ROOT, SHORTCUTS).apply { mkdirs() }

    /** Removes the temporary APK directories once per process. */
    fun clearOnColdLauncherEntry(context: Context) {
        // compareAndSet lets exactly one caller through, even when several threads call at once;
        // later calls return here.
        if (!cleanedThisProcess.compareAndSet(false, true)) return
        listOf(child(context.cacheDir, ROOT), child(context.filesDir, LEGACY_UPDATES))
            .forEach { directory ->
                runCatching {
                    // deleteRecursively returns false when it deletes only part of the tree. The
                    // thrown error is caught and logged, and the loop still moves on to the next
                    // directory.
                    if (directory.exists() && !directory.deleteRecursively()) {
                        error("Unable to remove temporary APK directory")
                    }
                }.onFailure { Log.w("ApkDownloadCache", "Temporary APK cleanup failed for ${directory.name}") }
            }
    }

    private fun child(parent: File, vararg names: String): File {
        // Nests each name in turn, e.g. (cacheDir, ROOT, UPDATES) gives
        // cacheDir/reuse_apk_downloads/updates.
        val child = names.fold(parent) { current, name -> File(current, name) }
        val parentPath = parent.canonicalFile.path + File.separator
        // Comparing canonical paths with a trailing separator rejects any name that resolves
        // outside the parent, such as "..", by throwing IllegalArgumentException. A call with no
        // names also fails here.
        require(child.canonicalFile.path.startsWith(parentPath))
        return child
    }

    /**
     * Re-arms the once-per-process guard.
     */
    internal fun resetForTests() = cleanedThisProcess.set(false)
}

/*
 * Keeps one auto-start package choice per virtual user in private shared preferences and checks it
 * against the BlackBox installed-app list. Reads and writes treat blank values and NONE_VALUE as
 * "no selection". reconcile lists the installed apps first, then drops a stored choice that is not
 * among them.
 */
package top.drararen.blackboxa.app

import android.content.Context
import android.util.Log
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.core.VirtualAppPolicy
import top.drararen.blackbox.core.env.BEnvironment
import top.drararen.blackboxa.data.CompatibleCloneCatalog

object AutoStartManager {
    private const val TAG = "AutoStartManager"
    private const val PREFERENCES = "reuse_auto_start"
    private const val KEY_PREFIX = "package_user_"
    /**
     * Sentinel that setSelectedPackage treats as a request to remove the key; selectedPackage also
     * maps a stored copy to null.
     */
    const val NONE_VALUE = "__none__"

    data class InstalledApp(
        val label: String,
        val packageName: String,
    )

    fun selectedPackage(context: Context, userId: Int): String? =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(KEY_PREFIX + userId, null)
            ?.takeIf { it.isNotBlank() && it != NONE_VALUE }

    fun setSelectedPackage(context: Context, userId: Int, packageName: String?) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().apply {
            if (packageName.isNullOrBlank() || packageName == NONE_VALUE) remove(KEY_PREFIX + userId)
            else putString(KEY_PREFIX + userId, packageName)
        }.apply()
    }

    fun clearIfSelected(context: Context, userId: Int, packageName: String) {
        if (selectedPackage(context, userId) == packageName) {
            setSelectedPackage(context, userId, null)
        }
    }

    fun isInstalled(userId: Int, packageName: String): Boolean {
        // Negative user ids, blank names and packages VirtualAppPolicy excludes are never reported
        // as installed.
        if (userId < 0 || packageName.isBlank() || !VirtualAppPolicy.countsTowardsLimit(packageName)) return false
        // If the core lookup throws or returns false, a non-empty package config file plus this
        // user's data directory still count as installed.
        return runCatching { BlackBoxCore.get().isInstalled(packageName, userId) }.getOrDefault(false) ||
                (BEnvironment.getPackageConf(packageName).let { it.isFile && it.length() > 0L } &&
                        BEnvironment.getDataDir(packageName, userId).isDirectory)
    }

    /**
     * Listing failures are logged and yield an empty list, which makes reconcile clear any
     * selection.
     */
    fun installedApps(userId: Int): List<InstalledApp> =
        runCatching { BlackBoxCore.get().getInstalledApplications(0, userId) }
            .onFailure { Log.e(TAG, "Unable to read installed applications for user $userId", it) }
            .getOrDefault(emptyList())
            .asSequence()
            .filter { VirtualAppPolicy.countsTowardsLimit(it.packageName) }
            .map { appInfo ->
                val label = runCatching {
                    // A blank or failing label falls back to the catalog display name, then to the
                    // package name.
                    BlackBoxCore.getPackageManager().getApplicationLabel(appInfo).toString()
                }.getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?: CompatibleCloneCatalog.find(appInfo.packageName)?.displayName
                    ?: appInfo.packageName
                InstalledApp(label, appInfo.packageName)
            }
            .distinctBy { it.packageName }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.label })
            .toList()

    /**
     * This checks only the core list, so a package that isInstalled would accept from disk alone
     * still loses its selection here.
     */
    fun reconcile(context: Context, userId: Int): List<InstalledApp> {
        val apps = installedApps(userId)
        val selected = selectedPackage(context, userId)
        if (selected != null && apps.none { it.packageName == selected }) {
            setSelectedPackage(context, userId, null)
        }
        return apps
    }
}

/*
 * Stand-in for the virtualization engine, for tests and runs of this app only; it is not
 * the engine (a host program that is not rebuilt). No process is virtualized: it keeps the engine's
 * bookkeeping (users, per-user installed packages, running state) under the app's data dir.
 */
package top.drararen.blackbox

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import top.drararen.blackbox.app.configuration.AppLifecycleCallback
import top.drararen.blackbox.core.env.BEnvironment

data class BUserInfo(val id: Int)

data class InstallResult(val success: Boolean, val packageName: String?, val msg: String?)

data class XposedModule(
    val packageName: String,
    val name: String,
    val desc: String,
    val enable: Boolean,
    val applicationInfo: ApplicationInfo,
)

class BlackBoxCore private constructor() {
    private val lifecycleCallbacks = CopyOnWriteArrayList<AppLifecycleCallback>()

    /** No guest app runs here, so this process is never a virtual app's process. */
    val isBlackProcess: Boolean get() = false

    /** Users are the numeric directories under blackbox/data/user. */
    val users: List<BUserInfo>
        get() = BEnvironment.getUserRoot().listFiles().orEmpty()
            .mapNotNull { if (it.isDirectory) it.name.toIntOrNull() else null }
            .sorted()
            .map(::BUserInfo)

    fun doAttachBaseContext(context: Context) {
        Companion.context = context.applicationContext ?: context
    }

    /** Kept for guest processes; none is started by this stand-in. */
    fun addAppLifecycleCallback(callback: AppLifecycleCallback) {
        lifecycleCallbacks += callback
    }

    fun installPackageAsUser(apk: File, userId: Int): InstallResult = packageManager.install(apk, userId)

    fun uninstallPackageAsUser(packageName: String, userId: Int): Boolean {
        stopPackage(packageName, userId)
        return packageManager.uninstall(packageName, userId)
    }

    fun isInstalled(packageName: String, userId: Int): Boolean = packageManager.isInstalled(packageName, userId)

    fun getInstalledApplications(flags: Int, userId: Int): List<ApplicationInfo> =
        packageManager.getInstalledApplications(flags, userId)

    fun getInstalledPackages(flags: Int, userId: Int): List<PackageInfo> =
        packageManager.getInstalledPackages(flags, userId)

    /** Marks the package running and in the foreground; true when it is installed for the user. */
    fun launchApk(packageName: String, userId: Int): Boolean {
        if (!isInstalled(packageName, userId)) return false
        activityManager.markLaunched(packageName, userId)
        return true
    }

    fun startActivity(intent: Intent, userId: Int) {
        val packageName = intent.component?.packageName ?: intent.`package`
        check(packageName != null && isInstalled(packageName, userId)) {
            "package not installed: $packageName user=$userId"
        }
        activityManager.markLaunched(packageName, userId)
    }

    fun stopPackage(packageName: String, userId: Int) {
        activityManager.markStopped(packageName, userId)
    }

    /** Deletes the entries of the package's cache dir for the user and returns how many went. */
    fun clearPackageCache(packageName: String, userId: Int): Int =
        File(BEnvironment.getDataDir(packageName, userId), "cache").listFiles().orEmpty()
            .count { it.deleteRecursively() }

    fun areServicesAvailable(): Boolean = context != null

    fun waitForServicesAvailable(timeoutMs: Long): Boolean = areServicesAvailable()

    fun isInstalledGms(userId: Int): Boolean = GMS_PACKAGES.all { isInstalled(it, userId) }

    /** Installs the host's Google services packages into the user; none stays if one fails. */
    fun installGms(userId: Int): Boolean {
        val missing = GMS_PACKAGES.filterNot { isInstalled(it, userId) }
        missing.forEachIndexed { index, packageName ->
            if (!packageManager.installFromHost(packageName, userId).success) {
                missing.take(index).forEach { uninstallPackageAsUser(it, userId) }
                return false
            }
        }
        return true
    }

    fun uninstallGms(userId: Int): Boolean {
        GMS_PACKAGES.forEach { uninstallPackageAsUser(it, userId) }
        return GMS_PACKAGES.none { isInstalled(it, userId) }
    }

    /** Installed packages (any user) whose manifest declares the xposedmodule meta-data. */
    fun getInstalledXposedModules(): List<XposedModule> {
        val preferences = getContext().getSharedPreferences(XPOSED_PREFERENCES, Context.MODE_PRIVATE)
        return users.map { it.id }.ifEmpty { listOf(0) }
            .flatMap { packageManager.getInstalledPackages(PackageManager.GET_META_DATA, it) }
            .distinctBy { it.packageName }
            .mapNotNull { info ->
                val app = info.applicationInfo ?: return@mapNotNull null
                val metaData = app.metaData ?: return@mapNotNull null
                if (!metaData.containsKey("xposedmodule")) return@mapNotNull null
                XposedModule(
                    info.packageName,
                    runCatching { getPackageManager().getApplicationLabel(app).toString() }
                        .getOrDefault(info.packageName),
                    metaData.get("xposeddescription")?.toString().orEmpty(),
                    preferences.getBoolean(info.packageName, false),
                    app,
                )
            }
    }

    fun setXposedModuleEnabled(packageName: String, enable: Boolean) {
        getContext().getSharedPreferences(XPOSED_PREFERENCES, Context.MODE_PRIVATE)
            .edit().putBoolean(packageName, enable).apply()
    }

    companion object {
        private const val XPOSED_PREFERENCES = "blackbox_xposed"
        val GMS_PACKAGES = listOf("com.google.android.gsf", "com.google.android.gms", "com.android.vending")

        @Volatile private var context: Context? = null
        private val core = BlackBoxCore()
        private val packageManager = BPackageManager()
        private val activityManager = BActivityManager()

        @JvmStatic fun get(): BlackBoxCore = core

        @JvmStatic fun getContext(): Context = checkNotNull(context) { "BlackBoxCore is not attached" }

        @JvmStatic fun getHostPkg(): String = getContext().packageName

        /** The host's package manager. */
        @JvmStatic fun getPackageManager(): PackageManager = getContext().packageManager

        @JvmStatic fun getBPackageManager(): BPackageManager = packageManager

        @JvmStatic fun getBActivityManager(): BActivityManager = activityManager

        @JvmStatic fun isRunningApplication(packageName: String, userId: Int): Boolean =
            activityManager.isPackageRunning(packageName, userId)
    }
}

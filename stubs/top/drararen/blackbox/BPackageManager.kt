/*
 * Stand-in for the virtualization engine's virtual package manager, for tests and runs of this app only;
 * not the engine. A package lives in blackbox/data/app/<pkg>: base.apk (the installed copy) and
 * package.conf (the users it is installed for); its info is read from base.apk, or from the
 * host's installed package when it was installed by name without a readable APK.
 */
package top.drararen.blackbox

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Parcel
import java.io.File
import java.util.Properties
import org.xmlpull.v1.XmlPullParser
import top.drararen.blackbox.core.env.BEnvironment

class BPackageManager internal constructor() {

    fun isInstalled(packageName: String, userId: Int): Boolean = userId in installedUsers(packageName)

    fun getPackageInfo(packageName: String, flags: Int, userId: Int): PackageInfo? {
        if (!isInstalled(packageName, userId)) return null
        val hostPm = BlackBoxCore.getPackageManager()
        val apk = BEnvironment.getBaseApk(packageName)
        val info = (if (apk.isFile) hostPm.getPackageArchiveInfo(apk.path, flags) else null)
            ?: runCatching { copyOf(hostPm.getPackageInfo(packageName, flags)) }.getOrNull()
            ?: return null
        info.applicationInfo = (info.applicationInfo?.let(::ApplicationInfo) ?: ApplicationInfo()).apply {
            this.packageName = packageName
            if (apk.isFile) {
                sourceDir = apk.path
                publicSourceDir = apk.path
            }
            dataDir = BEnvironment.getDataDir(packageName, userId).path
        }
        return info
    }

    fun getApplicationInfo(packageName: String, flags: Int, userId: Int): ApplicationInfo? =
        getPackageInfo(packageName, flags, userId)?.applicationInfo

    /** MAIN intent of the package's launcher (or, for TV-only apps, leanback launcher) activity. */
    fun getLaunchIntentForPackage(packageName: String, userId: Int): Intent? {
        if (!isInstalled(packageName, userId)) return null
        val apk = BEnvironment.getBaseApk(packageName)
        val activity = if (apk.isFile) {
            launcherActivityOf(packageName, apk)
        } else {
            BlackBoxCore.getPackageManager().let {
                it.getLaunchIntentForPackage(packageName) ?: it.getLeanbackLaunchIntentForPackage(packageName)
            }?.component?.className
        } ?: return null
        return Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(packageName, activity)
    }

    fun getInstalledPackages(flags: Int, userId: Int): List<PackageInfo> =
        BEnvironment.getAppRoot().listFiles().orEmpty().sortedBy { it.name }
            .mapNotNull { getPackageInfo(it.name, flags, userId) }

    fun getInstalledApplications(flags: Int, userId: Int): List<ApplicationInfo> =
        getInstalledPackages(flags, userId).mapNotNull { it.applicationInfo }

    /** Copies the APK to blackbox/data/app/<pkg>/base.apk and installs it for the user. */
    internal fun install(apk: File, userId: Int): InstallResult {
        val archive = runCatching {
            BlackBoxCore.getPackageManager().getPackageArchiveInfo(apk.path, 0)
        }.getOrNull() ?: return InstallResult(false, null, "invalid APK: ${apk.path}")
        val packageName = archive.packageName
        return runCatching {
            copyApk(apk, BEnvironment.getBaseApk(packageName))
            register(packageName, userId)
        }.getOrElse { InstallResult(false, packageName, it.message ?: "install failed") }
    }

    /** Installs a package installed on the host, copying its APK when that is readable. */
    internal fun installFromHost(packageName: String, userId: Int): InstallResult {
        val hostInfo = runCatching { BlackBoxCore.getPackageManager().getApplicationInfo(packageName, 0) }
            .getOrNull() ?: return InstallResult(false, packageName, "package not installed: $packageName")
        return runCatching {
            hostInfo.sourceDir?.let(::File)?.takeIf { it.isFile && it.canRead() }
                ?.let { copyApk(it, BEnvironment.getBaseApk(packageName)) }
            register(packageName, userId)
        }.getOrElse { InstallResult(false, packageName, it.message ?: "install failed") }
    }

    /** Removes the user's data; the package's APK and conf go with its last user. */
    @Synchronized
    internal fun uninstall(packageName: String, userId: Int): Boolean {
        val users = installedUsers(packageName)
        if (userId !in users) return false
        BEnvironment.getDataDir(packageName, userId).deleteRecursively()
        if (users.size == 1) return BEnvironment.getAppDir(packageName).deleteRecursively()
        writeUsers(packageName, users - userId)
        return true
    }

    @Synchronized
    private fun register(packageName: String, userId: Int): InstallResult {
        BEnvironment.getDataDir(packageName, userId).mkdirs()
        writeUsers(packageName, installedUsers(packageName) + userId)
        return InstallResult(true, packageName, null)
    }

    private fun installedUsers(packageName: String): Set<Int> {
        val conf = BEnvironment.getPackageConf(packageName)
        if (packageName.isBlank() || !conf.isFile) return emptySet()
        val properties = Properties().apply { conf.inputStream().use(::load) }
        return properties.getProperty("users").orEmpty().split(',').mapNotNull { it.trim().toIntOrNull() }.toSet()
    }

    private fun writeUsers(packageName: String, users: Set<Int>) {
        val conf = BEnvironment.getPackageConf(packageName)
        conf.parentFile?.mkdirs()
        Properties().apply {
            setProperty("package", packageName)
            setProperty("users", users.sorted().joinToString(","))
        }.let { properties -> conf.outputStream().use { properties.store(it, null) } }
    }

    private fun copyApk(source: File, target: File) {
        if (source.canonicalFile == target.canonicalFile) return
        target.parentFile?.mkdirs()
        val temporary = File(target.parentFile, "base.apk.tmp")
        source.inputStream().use { input -> temporary.outputStream().use { input.copyTo(it) } }
        if (target.exists()) target.delete()
        check(temporary.renameTo(target)) { "unable to write ${target.path}" }
    }

    private fun copyOf(info: PackageInfo): PackageInfo {
        val parcel = Parcel.obtain()
        return try {
            info.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            PackageInfo.CREATOR.createFromParcel(parcel)
        } finally {
            parcel.recycle()
        }
    }

    /** Reads the APK's manifest for the activity (or alias) with a MAIN + LAUNCHER filter. */
    private fun launcherActivityOf(packageName: String, apk: File): String? = runCatching {
        val appInfo = ApplicationInfo().apply {
            this.packageName = packageName
            sourceDir = apk.path
            publicSourceDir = apk.path
        }
        val assets = BlackBoxCore.getPackageManager().getResourcesForApplication(appInfo).assets
        var activity: String? = null
        var main = false
        var launcher: String? = null
        var leanback: String? = null
        assets.openXmlResourceParser("AndroidManifest.xml").use { parser ->
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                val name = parser.getAttributeValue(ANDROID_NS, "name")
                when (parser.name) {
                    "activity", "activity-alias" -> activity = name?.let {
                        when {
                            it.startsWith(".") -> packageName + it
                            '.' !in it -> "$packageName.$it"
                            else -> it
                        }
                    }
                    "intent-filter" -> main = false
                    "action" -> if (name == Intent.ACTION_MAIN) main = true
                    "category" -> if (main && activity != null) when (name) {
                        Intent.CATEGORY_LAUNCHER -> if (launcher == null) launcher = activity
                        Intent.CATEGORY_LEANBACK_LAUNCHER -> if (leanback == null) leanback = activity
                    }
                }
            }
        }
        launcher ?: leanback
    }.getOrNull()

    private companion object {
        const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
    }
}

class BActivityManager internal constructor() {
    private val running = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    @Volatile private var foreground: String? = null

    fun isPackageRunning(packageName: String, userId: Int): Boolean = key(packageName, userId) in running

    fun isPackageForeground(packageName: String, userId: Int): Boolean = foreground == key(packageName, userId)

    /** Drops the package's activity records: it is no longer in the foreground. */
    fun resetPackageActivityState(packageName: String, userId: Int) {
        if (foreground == key(packageName, userId)) foreground = null
    }

    internal fun markLaunched(packageName: String, userId: Int) {
        running += key(packageName, userId)
        foreground = key(packageName, userId)
    }

    internal fun markStopped(packageName: String, userId: Int) {
        running -= key(packageName, userId)
        resetPackageActivityState(packageName, userId)
    }

    /** Stops the package in every user and returns how many of its runtimes remain (none). */
    internal fun stopEverywhere(packageName: String): List<String> {
        running.removeAll { it.substringAfter('/') == packageName }
        if (foreground?.substringAfter('/') == packageName) foreground = null
        return running.filter { it.substringAfter('/') == packageName }
    }

    private fun key(packageName: String, userId: Int) = "$userId/$packageName"
}

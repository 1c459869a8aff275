/*
 * Installs an APK from a local file. It first tries installer activities that answer install or
 * view intents for a FileProvider URI, then falls back to a PackageInstaller session whose result
 * goes to UpdateInstallResultActivity. On Android O and later it first checks that the app may
 * request package installs; if not, it opens the settings screen and throws. Activities and the
 * session result are aimed at the caller's display, chosen from the activity window, the context
 * display or the default display.
 */
package top.drararen.blackboxa.app

import android.app.Activity
import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Display
import java.io.File
import kotlin.comparisons.compareByDescending
import kotlin.comparisons.thenByDescending
import kotlin.io.copyTo
import kotlin.io.use
import top.drararen.blackbox.fake.provider.FileProvider
import top.drararen.blackbox.proxy.ProxyManifest
import top.drararen.blackboxa.activation.UpdateInstallResultActivity
import top.drararen.blackboxa.activation.UpdateInstallerLaunchPolicy
import top.drararen.blackboxa.util.RequiredPermissions

internal class CompatibleAppInstaller(
    private val context: Context
) {

    /**
     * Thrown after an attempt to open the install-sources settings, when the app may not yet
     * request package installs.
     */
    class InstallerPermissionRequiredException : SecurityException()
    /**
     * Thrown when no resolved installer activity started and the session fallback failed, also
     * after trying to open the settings.
     */
    class InstallerUnavailableException : IllegalStateException()

    /**
     * Returns normally once an installer activity has started or a session commit did not throw;
     * callers must handle the two exceptions above.
     */
    fun launch(file: File, expectedPackageName: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ) {
            launchInstallPermissionSettings()
            throw InstallerPermissionRequiredException()
        }

        /**
         * The !! turns a null URI from the provider into a NullPointerException that escapes to
         * the caller.
         */
        val uri = FileProvider.getUriForFile(
            context,
            ProxyManifest.getProxyFileProvider(),
            file
        )!!
        val installerLaunched = launchResolvedInstaller(uri)
        /**
         * The session fallback runs only when no resolved activity could be started.
         */
        if (!installerLaunched && !launchPackageInstallerSession(file, expectedPackageName)) {
            launchInstallPermissionSettings()
            throw InstallerUnavailableException()
        }
    }

    private fun launchResolvedInstaller(uri: Uri): Boolean {
        // ACTION_INSTALL_PACKAGE is tried before ACTION_VIEW, so an activity that answers both is
        // started under the install action first.
        val requests = listOf(Intent.ACTION_INSTALL_PACKAGE, Intent.ACTION_VIEW)
            .map { action ->
                Intent(action).apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    // The URI sits in ClipData as well as in data, so the read-grant flag covers
                    // it through either path.
                    clipData = ClipData.newRawUri(CLIP_LABEL, uri)
                    setDataAndType(uri, APK_MIME_TYPE)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // A non-activity context has no task to start into, so a new task is required.
                    if (context !is Activity) {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                }
            }

        // Keys combine action and component, so one activity may be tried once per action but
        // never twice under the same action.
        val launchedComponents = linkedSetOf<String>()
        for (request in requests) {
            for (resolveInfo in installerActivities(request)) {
                val activityInfo = resolveInfo.activityInfo ?: continue
                val component = ComponentName(
                    activityInfo.packageName,
                    activityInfo.name
                )
                if (!launchedComponents.add("${request.action}:$component")) continue
                val launch = Intent(request).apply {
                    this.component = component
                }
                // Any exception from the explicit grant or from the start counts as a failed
                // attempt, and the loop moves on to the next candidate.
                val launched = runCatching {
                    context.grantUriPermission(
                        activityInfo.packageName,
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                    startActivityOnCallerDisplay(launch, expectResult = true)
                }
                launched.exceptionOrNull()?.let {
                    Log.w(TAG, "Installer activity failed: ${it.javaClass.simpleName}")
                }
                // The first activity that starts ends the search; whether it actually installs is
                // not checked here.
                if (launched.isSuccess) return true
            }
        }
        return false
    }

    // System installers first, then packages whose name mentions "packageinstaller".
    private fun installerActivities(request: Intent) =
        context.packageManager.queryIntentActivities(
            request,
            PackageManager.MATCH_DEFAULT_ONLY
        ).sortedWith(
            compareByDescending<ResolveInfo> {
                // Descending on a Boolean puts true first, and missing info sorts as non-system;
                // sortedWith is stable, so ties keep the query's order.
                val applicationInfo = it.activityInfo?.applicationInfo ?: return@compareByDescending false
                (applicationInfo.flags and
                    (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
            }.thenByDescending {
                it.activityInfo?.packageName?.contains("packageinstaller", ignoreCase = true) == true
            }
        )

    /**
     * Returns true after the commit call; any failure abandons a session that was created and
     * returns false.
     */
    private fun launchPackageInstallerSession(file: File, expectedPackageName: String): Boolean {
        val packageInstaller = context.packageManager.packageInstaller
        // -1 marks that no session exists yet, so the failure handler knows whether there is one
        // to abandon.
        var sessionId = -1
        return runCatching {
            val parameters = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
            ).apply {
                setAppPackageName(expectedPackageName)
                setSize(file.length())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    setInstallReason(PackageManager.INSTALL_REASON_USER)
                }
            }
            sessionId = packageInstaller.createSession(parameters)
            packageInstaller.openSession(sessionId).use { session ->
                session.openWrite(SESSION_APK_NAME, 0, file.length()).use { output ->
                    file.inputStream().use { input -> input.copyTo(output, 65536) }
                    // Flushes the written bytes to storage before the stream closes and the
                    // session is committed.
                    session.fsync(output)
                }
                val intent = Intent(context, UpdateInstallResultActivity::class.java).apply {
                    action = "com.rtxapps.reuse.action.UPDATE_INSTALL_RESULT"
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                    )
                    // Carries the caller's display id to the result activity.
                    putExtra("reuse_update_launch_display_id", callerDisplayId())
                }
                // From Android S on, FLAG_MUTABLE is set so the installer can add status extras to
                // the intent when it fires.
                val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.FLAG_MUTABLE
                    } else {
                        0
                    }
                // Using the session id as the request code gives each session its own
                // PendingIntent, so FLAG_UPDATE_CURRENT replaces extras only for the same session.
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    sessionId,
                    intent,
                    pendingFlags,
                    launchOptions()
                )
                // The outcome arrives later through the intent sender; returning true means only
                // that commit did not throw.
                session.commit(pendingIntent.intentSender)
            }
            true
        }.onFailure { throwable ->
            if (sessionId >= 0) {
                // Abandoning is best effort, and its own failure is ignored.
                runCatching { packageInstaller.abandonSession(sessionId) }
            }
            Log.w(TAG, "PackageInstaller session failed: ${throwable.javaClass.simpleName}")
        }.getOrDefault(false)
    }

    /**
     * Does nothing when there is no settings intent, and swallows any launch failure.
     */
    private fun launchInstallPermissionSettings() {
        val intent = RequiredPermissions.packageInstallSettingsIntent(context) ?: return
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { startActivityOnCallerDisplay(intent) }
    }

    /**
     * A result is requested only from an activity context; otherwise the intent is started
     * plainly, with display options when there are any.
     */
    private fun startActivityOnCallerDisplay(
        intent: Intent,
        expectResult: Boolean = false
    ) {
        val options = launchOptions()
        val activity = context as? Activity
        if (expectResult && activity != null) {
            activity.startActivityForResult(intent, INSTALL_REQUEST_CODE, options)
        } else if (options == null) {
            context.startActivity(intent)
        } else {
            context.startActivity(intent, options)
        }
    }

    private fun launchOptions(): Bundle? {
        // Launch display ids need Android O, so null leaves placement to the system.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        return ActivityOptions.makeBasic()
            .setLaunchDisplayId(callerDisplayId())
            .toBundle()
    }

    private fun callerDisplayId() = UpdateInstallerLaunchPolicy.chooseDisplayId(
        activityDisplayId = (context as? Activity)?.window?.decorView?.display?.displayId,
        // Context.display throws for a context with no display, such as the application context.
        contextDisplayId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching { context.display.displayId }.getOrNull()
        } else {
            null
        },
        defaultDisplayId = Display.DEFAULT_DISPLAY
    )

    private companion object {
        const val TAG = "CompatibleInstaller"
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        const val CLIP_LABEL = "ReUse application"
        const val SESSION_APK_NAME = "base.apk"
        // Request code used only when an installer activity is started for a result.
        const val INSTALL_REQUEST_CODE = 21078
    }
}

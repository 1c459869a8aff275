/*
 * Checks a signed release manifest, then either downloads, verifies and hands off an APK update,
 * or confirms that the installed APK matches a manifest. verifyManifest gates every path. It
 * requires an exact key set, field formats, a URL pinned to one host, port and path, and an ECDSA
 * signature over canonical fields. validateApk then checks a file's size, SHA-256, package name,
 * version and signing certificate against those fields. downloadAndValidate reuses or resumes
 * files in the updates directory, and launchInstaller tries explicit installer activities before
 * falling back to a PackageInstaller session, placing launches on the caller's display.
 */
package top.drararen.blackboxa.activation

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
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject
import top.drararen.blackbox.fake.provider.FileProvider
import top.drararen.blackbox.proxy.ProxyManifest
import top.drararen.blackboxa.BuildConfig
import top.drararen.blackboxa.security.Base64Url
import top.drararen.blackboxa.security.CanonicalFields
import top.drararen.blackboxa.util.ApkDownloadCache
import top.drararen.blackboxa.util.RequiredPermissions

/**
 * The context serves package and preference queries and also starts activities; when it is an
 * Activity, installer launches use startActivityForResult and skip FLAG_ACTIVITY_NEW_TASK.
 */
class MandatoryUpdateManager internal constructor(
    private val context: Context,
    private val http: SecureHttpClient = SecureHttpClient(),
    private val store: ActivationStateStore = ActivationStateStore(context),
) {

    /**
     * Returns a verified APK for a newer release and reports progress as a percentage. It throws
     * if the manifest fails verification, if no provisioning state is stored, or if the file fails
     * validateApk; the stored token is sent with the download.
     */
    fun downloadAndValidate(manifest: JSONObject, onProgress: (Int) -> Unit): File {
        val fields = verifyManifest(manifest, VersionPolicy.NEWER)
        val state = checkNotNull(store.load()) { "Provisioning state is missing" }
        val updatesDir = ApkDownloadCache.updatesDirectory(context)
        val partialFile = File(updatesDir, "${fields.releaseId}.apk.part")
        val completeFile = File(updatesDir, "${fields.releaseId}.apk")
        // Deletes every other entry in the updates directory, so only this release's partial and
        // complete files survive. For example, a leftover 41.apk is removed when release 42 is
        // fetched.
        updatesDir.listFiles().orEmpty().filter { it != partialFile && it != completeFile }.forEach { it.delete() }
        // A complete file from an earlier run is returned without downloading only if it still
        // validates; otherwise the next line deletes it and it is fetched again.
        if (completeFile.isFile && runCatching { validateApk(completeFile, fields) }.isSuccess) return completeFile
        if (completeFile.isFile) completeFile.delete()
        try {
            http.downloadApi(fields.url, state.token, partialFile, fields.size) { received, total ->
                onProgress((received * 100L / total.coerceAtLeast(1L)).toInt())
            }
            validateApk(partialFile, fields)
            if (completeFile.exists()) completeFile.delete()
            // The complete name is given only after validateApk passes on the partial file, so the
            // reuse check above sees only files that validated when written.
            check(partialFile.renameTo(completeFile)) { "Check failed." }
            return completeFile
        } catch (throwable: Throwable) {
            // A partial file is kept for resuming only after transient network failures.
            val resumable = throwable is SecureHttpClient.NetworkException ||
                throwable is SecureHttpClient.TemporalTlsException ||
                throwable is SecureHttpClient.IncompleteDownloadException
            val length = partialFile.length()
            // A partial file survives only a resumable failure with a length in 1 until size. With
            // size 1000, a 400-byte partial is kept after a network error, but an empty or
            // 1000-byte one is deleted.
            if (!resumable || length !in 1 until fields.size) partialFile.delete()
            throw throwable
        }
    }

    /**
     * Confirms the running APK matches a manifest whose version code equals the fixed value. It
     * throws AppIntegrityException with stage APK_FILE when the source path is missing or
     * validation fails.
     */
    fun validateCurrentInstallation(manifest: JSONObject) {
        val fields = verifyManifest(manifest, VersionPolicy.CURRENT)
        val applicationPackageInfo = ApkSigningCertificateReader.currentPackageInfo(context)
        val sourceDir = applicationPackageInfo.applicationInfo?.sourceDir
            ?: throw AppIntegrityVerifier.AppIntegrityException(
                AppIntegrityVerifier.AppIntegrityStage.APK_FILE,
            )
        val apk = File(sourceDir)
        // The fingerprint ties a cached pass to install time, APK length and modification time
        // plus the manifest's version and digests, so any change forces a full hash again.
        val fingerprint = listOf(
            applicationPackageInfo.lastUpdateTime,
            apk.length(),
            apk.lastModified(),
            fields.versionCode,
            fields.sha256,
            fields.certificateSha256,
        ).joinToString(":")
        val cache = context.getSharedPreferences(INTEGRITY_CACHE_NAME, Context.MODE_PRIVATE)
        if (cache.getString(INTEGRITY_CACHE_KEY, null) == fingerprint) return
        try {
            validateApk(apk, fields)
        } catch (throwable: Throwable) {
            // Removing the cached fingerprint before rethrowing keeps an earlier pass from
            // skipping the check on the next call.
            cache.edit().remove(INTEGRITY_CACHE_KEY).apply()
            throw AppIntegrityVerifier.AppIntegrityException(
                AppIntegrityVerifier.AppIntegrityStage.APK_FILE,
            ).apply { initCause(throwable) }
        }
        // The fingerprint is stored only after validateApk returns normally.
        cache.edit().putString(INTEGRITY_CACHE_KEY, fingerprint).apply()
    }

    /**
     * On O and later, when the app may not request installs, the settings screen opens and
     * InstallerPermissionRequiredException is thrown, so the caller must retry after the user
     * grants it.
     */
    fun launchInstaller(file: File) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
            launchInstallPermissionSettings()
            throw InstallerPermissionRequiredException()
        }
        val uri = FileProvider.getUriForFile(context, ProxyManifest.getProxyFileProvider(), file)
        // The session path is tried only when no explicit installer activity starts. If both fail,
        // the settings screen opens and InstallerUnavailableException is thrown.
        if (!launchResolvedInstaller(uri) && !launchPackageInstallerSession(file)) {
            launchInstallPermissionSettings()
            throw InstallerUnavailableException()
        }
    }

    private fun launchResolvedInstaller(uri: Uri): Boolean {
        // Builds one intent per action, each carrying the URI as data and as ClipData with the
        // read-grant flag.
        val intents = listOf(Intent.ACTION_INSTALL_PACKAGE, Intent.ACTION_VIEW).map { action ->
            Intent(action).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                clipData = ClipData.newRawUri(UPDATE_CLIP_LABEL, uri)
                setDataAndType(uri, APK_MIME_TYPE)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        // The action plus component key stops the same activity being launched twice for one
        // action; a component resolved for both actions is still tried once per action.
        val attempted = mutableSetOf<String>()
        for (intent in intents) {
            for (candidate in installerActivities(intent)) {
                val activity = candidate.activityInfo ?: continue
                val explicit = Intent(intent).apply {
                    component = ComponentName(activity.packageName, activity.name)
                }
                val key = "${intent.action}:${explicit.component}"
                if (!attempted.add(key)) continue
                val launched = runCatching {
                    // An explicit read grant to the target package backs up the intent flag for
                    // installers that read the URI.
                    context.grantUriPermission(
                        activity.packageName,
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                    startActivityOnCallerDisplay(explicit, expectResult = true)
                }.onFailure {
                    Log.w(TAG, "Installer activity failed: ${it.javaClass.simpleName}")
                }.isSuccess
                // The first activity that starts without throwing ends the search.
                if (launched) return true
            }
        }
        return false
    }

    /**
     * Puts system or updated-system apps first, then, within each group, packages whose name
     * contains packageinstaller; the sort is stable, so resolver order breaks remaining ties.
     */
    private fun installerActivities(intent: Intent): List<ResolveInfo> =
        context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            .sortedWith(
                compareByDescending<ResolveInfo> {
                    val flags = it.activityInfo?.applicationInfo?.flags ?: 0
                    flags and
                        (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                }.thenByDescending {
                    it.activityInfo?.packageName?.contains("packageinstaller", ignoreCase = true) == true
                },
            )

    /**
     * Streams the file into a new full-install session as base.apk and commits it with a
     * PendingIntent to UpdateInstallResultActivity. It returns false on any failure and abandons a
     * session that was created.
     */
    private fun launchPackageInstallerSession(file: File): Boolean {
        val packageInstaller = context.packageManager.packageInstaller
        // A value of -1 means no session exists yet, so the failure path abandons only a real
        // session id.
        var sessionId = -1
        return runCatching {
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL,
            ).apply {
                setAppPackageName(BuildConfig.APPLICATION_ID)
                setSize(file.length())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    setInstallReason(PackageManager.INSTALL_REASON_USER)
                }
            }
            sessionId = packageInstaller.createSession(params)
            packageInstaller.openSession(sessionId).use { session ->
                session.openWrite(SESSION_APK_NAME, 0, file.length()).use { output ->
                    file.inputStream().use { it.copyTo(output, 65536) }
                    session.fsync(output)
                }
                val launchIntent = Intent(context, UpdateInstallResultActivity::class.java).apply {
                    action = "${BuildConfig.APPLICATION_ID}.action.UPDATE_INSTALL_RESULT"
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // The caller's display id travels with the result intent so the result screen
                    // can use the same display.
                    putExtra("reuse_update_launch_display_id", callerDisplayId())
                }
                // FLAG_MUTABLE on S and later lets the installer add its status extras to the
                // result intent.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                // Using the session id as the request code keeps the pending intents of different
                // sessions distinct.
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    sessionId,
                    launchIntent,
                    flags,
                    launchOptions(),
                )
                session.commit(pendingIntent.intentSender)
            }
            true
        }.onFailure {
            if (sessionId >= 0) runCatching { packageInstaller.abandonSession(sessionId) }
            Log.w(TAG, "PackageInstaller session failed: ${it.javaClass.simpleName}")
        }.getOrDefault(false)
    }

    /**
     * Does nothing when no settings intent is available, and launch failures are swallowed, so the
     * caller's own exception is still the one thrown.
     */
    private fun launchInstallPermissionSettings() {
        val intent = RequiredPermissions.packageInstallSettingsIntent(context) ?: return
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { startActivityOnCallerDisplay(intent) }
    }

    /**
     * Uses startActivityForResult with the fixed request code only when a result is wanted and the
     * context is an Activity; otherwise it starts normally, passing options when there are any.
     */
    private fun startActivityOnCallerDisplay(intent: Intent, expectResult: Boolean = false) {
        val displayId = callerDisplayId()
        Log.i(
            TAG,
            "Launching ${intent.component ?: intent.action} on caller display=$displayId " +
                "activityContext=${context is Activity}",
        )
        val options = launchOptions()
        val activity = context as? Activity
        if (expectResult && activity != null) {
            activity.startActivityForResult(intent, UPDATE_INSTALL_REQUEST_CODE, options)
            return
        }
        if (options == null) {
            context.startActivity(intent)
        } else {
            context.startActivity(intent, options)
        }
    }

    /**
     * Returns null below O, where launchDisplayId is not set, so the plain startActivity overload
     * is used.
     */
    private fun launchOptions(): Bundle? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        val options = ActivityOptions.makeBasic()
        options.launchDisplayId = callerDisplayId()
        return options.toBundle()
    }

    /**
     * Passes the activity window's display, the context display on R and later, and the default
     * display to chooseDisplayId, which picks among them.
     */
    private fun callerDisplayId(): Int {
        val activity = context as? Activity
        return UpdateInstallerLaunchPolicy.chooseDisplayId(
            activityDisplayId = activity?.window?.decorView?.display?.displayId,
            contextDisplayId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Context.display exists only on R and later, and throws for a context with no
                // display, such as the application context.
                runCatching { context.display.displayId }.getOrNull()
            } else {
                null
            },
            defaultDisplayId = Display.DEFAULT_DISPLAY,
        )
    }

    private fun validate(condition: Boolean, stage: ValidationStage) {
        if (!condition) throw UpdateValidationException(stage)
    }

    private fun verifyManifest(manifest: JSONObject, versionPolicy: VersionPolicy):
        ManifestFields {
        val expectedKeys = setOf(
            "v", "release_id", "version_code", "version_name", "url", "size", "sha256",
            "package_name", "certificate_sha256", "published_at_ms", "kid", "signature",
        )
        // Comparing the whole key set rejects both missing and extra fields.
        require(manifest.keys().asSequence().toSet() == expectedKeys)
        require(manifest.getInt("v") == 1)
        val releaseId = manifest.getString("release_id")
        // A release_id of 1 to 20 digits also keeps the file names built from it free of path
        // separators.
        require(Regex("^[0-9]{1,20}$").matches(releaseId))
        require(manifest.getString("package_name") == BuildConfig.APPLICATION_ID)
        // NEWER demands a version code above the fixed value and CURRENT demands it equal, so one
        // manifest cannot serve both paths.
        when (versionPolicy) {
            VersionPolicy.NEWER ->
                require(manifest.getLong("version_code") > 753L)
            VersionPolicy.CURRENT ->
                require(manifest.getLong("version_code") == 753L)
        }
        require(manifest.getString("version_name").isNotBlank())
        require(manifest.getLong("size") > 0)
        require(Regex("^[0-9a-fA-F]{64}$").matches(manifest.getString("sha256")))
        require(Regex("^[0-9a-fA-F]{64}$").matches(manifest.getString("certificate_sha256")))
        require(manifest.getLong("published_at_ms") > 0)
        val url = URL(manifest.getString("url"))
        val trusted = URL("https://api.release-server.example")
        // Ports are normalized before comparing, so an https URL with 443 written out matches one
        // that gives no port.
        val actualPort = if (url.port >= 0) url.port else url.defaultPort
        val trustedPort = if (trusted.port >= 0) trusted.port else trusted.defaultPort
        require(url.protocol == "https" && url.host == trusted.host && actualPort == trustedPort)
        // The path must embed this manifest's release_id, so a signed manifest cannot point at
        // another release's file.
        require(url.path == "/api/v1/release/${manifest.getString("release_id")}/apk")
        require(url.userInfo == null && url.query == null && url.ref == null)

        val kid = manifest.getString("kid")
        // The signed bytes serialize every field except signature in a fixed insertion order, so
        // the key order of the received JSON does not matter.
        val canonical = CanonicalFields.serialize(linkedMapOf(
            "v" to 1,
            "release_id" to manifest.getString("release_id"),
            "version_code" to manifest.getLong("version_code"),
            "version_name" to manifest.getString("version_name"),
            "url" to manifest.getString("url"),
            "size" to manifest.getLong("size"),
            "sha256" to manifest.getString("sha256"),
            "package_name" to manifest.getString("package_name"),
            "certificate_sha256" to manifest.getString("certificate_sha256"),
            "published_at_ms" to manifest.getLong("published_at_ms"),
            "kid" to kid,
        )).toByteArray()
        // The public key is chosen by the manifest's kid under the release purpose, and the
        // verification result goes to requireSignature.
        ActivationCrypto.requireSignature(ActivationCrypto.verifyEcdsa(
            ActivationCrypto.readPublicKey(context, kid, "release"),
            canonical,
            Base64Url.decode(manifest.getString("signature")),
        ))
        // Both digests are lowercased to match the lowercase hex that validateApk computes.
        return ManifestFields(
            releaseId = manifest.getString("release_id"),
            versionCode = manifest.getLong("version_code"),
            versionName = manifest.getString("version_name"),
            url = manifest.getString("url"),
            size = manifest.getLong("size"),
            sha256 = manifest.getString("sha256").lowercase(),
            certificateSha256 = manifest.getString("certificate_sha256").lowercase(),
        )
    }

    /**
     * Runs the checks in order, and the first that fails throws UpdateValidationException naming
     * its stage, so a wrong-length file is never hashed.
     */
    private fun validateApk(file: File, expected: ManifestFields) {
        validate(file.length() == expected.size, ValidationStage.SIZE)

        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        val actualSha256 = digest.digest()
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        validate(actualSha256 == expected.sha256, ValidationStage.SHA256)

        val signingFlags = ApkSigningCertificateReader.signingFlags()
        val info = context.packageManager.getPackageArchiveInfo(file.absolutePath, signingFlags)
        validate(info != null, ValidationStage.PACKAGE_ARCHIVE)
        if (info == null) throw UpdateValidationException(ValidationStage.PACKAGE_ARCHIVE)
        validate(info.packageName == BuildConfig.APPLICATION_ID, ValidationStage.PACKAGE_NAME)

        // longVersionCode exists from P; earlier releases only offer the int versionCode.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()
        validate(versionCode == expected.versionCode, ValidationStage.VERSION_CODE)

        validate(info.versionName == expected.versionName, ValidationStage.VERSION_NAME)

        // Falls back to v1 digests read from the file itself when the package info yields none.
        val archiveDigests = ApkSigningCertificateReader.digests(info)
            .ifEmpty { ApkSigningCertificateReader.v1Digests(file) }
        validate(expected.certificateSha256 in archiveDigests, ValidationStage.ARCHIVE_CERTIFICATE)

        // The certificate must also be among the running app's digests, so the update must share a
        // signer with the installed app.
        val currentInfo = context.packageManager.getPackageInfo(context.packageName, signingFlags)
        val currentApk = currentInfo.applicationInfo?.sourceDir
        val currentDigests = ApkSigningCertificateReader.digests(currentInfo)
            .ifEmpty { currentApk?.let { ApkSigningCertificateReader.v1Digests(File(it)) }.orEmpty() }
        validate(expected.certificateSha256 in currentDigests, ValidationStage.CURRENT_CERTIFICATE)
    }

    /**
     * Holds the verified manifest values that validateApk compares against, with both digests
     * lowercased.
     */
    private data class ManifestFields(
        val releaseId: String,
        val versionCode: Long,
        val versionName: String,
        val url: String,
        val size: Long,
        val sha256: String,
        val certificateSha256: String,
    )

    /**
     * Declared in the same order as validateApk runs its checks.
     */
    enum class ValidationStage {
        SIZE,
        SHA256,
        PACKAGE_ARCHIVE,
        PACKAGE_NAME,
        VERSION_CODE,
        VERSION_NAME,
        ARCHIVE_CERTIFICATE,
        CURRENT_CERTIFICATE,
    }

    /**
     * The exception message is the stage name.
     */
    class UpdateValidationException(val stage: ValidationStage) : SecurityException(stage.name)

    class InstallerPermissionRequiredException : SecurityException()

    class InstallerUnavailableException : IllegalStateException()

    /**
     * NEWER is used for downloads and CURRENT for checking the installed APK.
     */
    private enum class VersionPolicy { NEWER, CURRENT }

    /**
     * The integrity cache constants name the preferences file and key that hold the fingerprint,
     * and the request code is used only with startActivityForResult.
     */
    private companion object {
        const val TAG = "MandatoryUpdate"
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        const val UPDATE_CLIP_LABEL = "ReUse update"
        const val SESSION_APK_NAME = "base.apk"
        const val INTEGRITY_CACHE_NAME = "reuse_installed_integrity"
        const val INTEGRITY_CACHE_KEY = "verified_release"
        const val UPDATE_INSTALL_REQUEST_CODE = 21077
    }
}

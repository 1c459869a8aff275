/*
 * Decides whether a sandboxed package can skip its full warmup. It compares a digest of the
 * current runtime, profile and package state with a digest stored in private SharedPreferences.
 * evaluate computes the digest, reads the stored one and runs the inputs through decisionReason.
 * recordReady saves the current digest after a successful preparation. invalidate deletes it, so
 * the next evaluate reports "first_preparation" unless an earlier check matches first.
 */
package top.drararen.blackboxa.app

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.os.Build
import java.io.File
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.compat.BoxSpaceCompatibilityProfile

internal object UnitvWarmupState {
    private const val PREFS = "reuse_unitv_warmup_state_v1"
    private const val KEY_PREFIX = "ready."

    /**
     * reason names the first check in decisionReason that matched; fingerprint is the digest
     * computed during that evaluate call.
     */
    data class Decision(
        val requiresFullWarmup: Boolean,
        val reason: String,
        val fingerprint: String
    )

    fun evaluate(
        context: Context,
        packageName: String,
        userId: Int,
        forceFullWarmup: Boolean,
        servicesWereReady: Boolean,
        processWasReady: Boolean
    ): Decision {
        val fingerprint = fingerprint(context, packageName, userId)
        val storedFingerprint = preferences(context).getString(key(packageName, userId), null)
        val reason = decisionReason(
            forceFullWarmup,
            servicesWereReady,
            processWasReady,
            storedFingerprint,
            fingerprint,
            requiresNativeBridgeWarmup(Build.SUPPORTED_ABIS.toList(), Build.CPU_ABI)
        )
        /**
         * Only the "validated_fast_path" reason clears the full-warmup flag; every other reason
         * demands a full warmup.
         */
        return Decision(
            requiresFullWarmup = reason != "validated_fast_path",
            reason = reason,
            fingerprint = fingerprint
        )
    }

    /**
     * Checks run in order and the first match wins, so forced warmup with unready services reports
     * "forced_preparation". The stored fingerprint is compared only when services and process were
     * both ready and no native bridge is needed.
     */
    internal fun decisionReason(
        forceFullWarmup: Boolean,
        servicesWereReady: Boolean,
        processWasReady: Boolean,
        storedFingerprint: String?,
        currentFingerprint: String,
        nativeBridgeWarmupRequired: Boolean = false
    ): String = when {
        forceFullWarmup -> "forced_preparation"
        nativeBridgeWarmupRequired -> "native_bridge_runtime"
        !servicesWereReady -> "service_recovery"
        !processWasReady -> "process_recovery"
        storedFingerprint == null -> "first_preparation"
        storedFingerprint != currentFingerprint -> "runtime_changed"
        else -> "validated_fast_path"
    }

    /**
     * True only when the device lists an x86 ABI and the runtime ABI is an ARM one. For example,
     * ["x86_64","x86"] with "arm64-v8a" gives true, while a null runtime ABI gives false.
     */
    internal fun requiresNativeBridgeWarmup(
        supportedAbis: List<String>,
        runtimeAbi: String?
    ): Boolean = supportedAbis.any { it == "x86" || it == "x86_64" } &&
        (runtimeAbi == "armeabi" || runtimeAbi == "armeabi-v7a" || runtimeAbi == "arm64-v8a")

    fun recordReady(context: Context, packageName: String, userId: Int) {
        val preferences = preferences(context)
        val key = key(packageName, userId)
        val fingerprint = fingerprint(context, packageName, userId)
        // Returning early when the stored digest already matches avoids a redundant preferences
        // write.
        if (preferences.getString(key, null) == fingerprint) return
        preferences.edit().putString(key, fingerprint).apply()
    }

    fun invalidate(context: Context, packageName: String, userId: Int) {
        preferences(context).edit().remove(key(packageName, userId)).apply()
    }

    // Digest of the runtime, profile and installed-package state; any change forces a full warmup.
    internal fun fingerprint(context: Context, packageName: String, userId: Int): String {
        // A failed lookup becomes null, which packageFingerprint turns into "missing". A removed
        // package therefore changes the digest instead of throwing.
        val hostInfo = runCatching { context.packageManager.getPackageInfo(packageName, 0) }.getOrNull()
        val boxInfo = runCatching {
            BlackBoxCore.getBPackageManager().getPackageInfo(packageName, 0, userId)
        }.getOrNull()
        // For a file that does not exist, java.io.File reports 0 for both length and lastModified,
        // so a missing APK still yields a repeatable digest.
        val installedApk = File(context.applicationInfo.dataDir, "blackbox/data/app/$packageName/base.apk")
        // A required profile takes precedence; the per-user profile is used only when no required
        // one exists.
        val profile = BoxSpaceCompatibilityProfile.requiredProfileForPackage(packageName)
            ?: BoxSpaceCompatibilityProfile.profileForPackage(packageName, userId)
        // Fields are joined with a NUL separator, so a value ending where the next begins cannot
        // produce the same joined text as a different split.
        return RuntimePreparationCache.stableDigest(
            listOf(
                "753",
                Build.VERSION.SDK_INT.toString(),
                Build.SUPPORTED_ABIS.joinToString(","),
                packageName,
                userId.toString(),
                profile,
                BoxSpaceCompatibilityProfile.getUnitvMode(packageName).toString(),
                packageFingerprint(hostInfo),
                packageFingerprint(boxInfo),
                installedApk.absolutePath,
                installedApk.length().toString(),
                installedApk.lastModified().toString()
            ).joinToString("\u0000")
        )
    }

    /**
     * The version code is read as longVersionCode on API 28 and above and as versionCode below
     * that. Null name or directory fields become empty strings before the "|" join.
     */
    private fun packageFingerprint(info: PackageInfo?): String {
        if (info == null) return "missing"
        val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode.toString()
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toString()
        }
        return listOf(
            version,
            info.versionName.orEmpty(),
            info.lastUpdateTime.toString(),
            info.applicationInfo?.sourceDir.orEmpty(),
            info.applicationInfo?.nativeLibraryDir.orEmpty()
        ).joinToString("|")
    }

    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The user id stays readable while the package name is digested, giving keys shaped like
     * "ready.0.<digest>", one per package and user pair.
     */
    private fun key(packageName: String, userId: Int): String =
        "$KEY_PREFIX$userId.${RuntimePreparationCache.stableDigest(packageName)}"
}

/*
 * Before a launch, checks that packages preferring an internal APK run from the base.apk under the
 * app's blackbox data directory, and reinstalls them when they do not. prepareForLaunch compares
 * the virtual source path with that file and validates it through RuntimePreparationCache, so a
 * fingerprint already recorded as valid skips parsing. On a mismatch it stages an APK, stops and
 * reinstalls the package, reapplies the compatibility profile, then checks the path and validity
 * again. canLaunch is false only for FAILED results.
 */
package top.drararen.blackboxa.app

import android.content.Context
import android.util.Log
import java.io.File
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.compat.BoxSpaceCompatibilityProfile
import top.drararen.blackboxa.util.ApkImportStager

internal object RuntimeApkCoherenceManager {
    private const val TAG = "RuntimeApkCoherence"

    /**
     * NOT_REQUIRED means the package does not prefer an internal APK, READY means it already
     * matched, REPAIRED means a reinstall succeeded, and FAILED carries a detail message.
     */
    enum class Action { NOT_REQUIRED, READY, REPAIRED, FAILED }
    data class Result(val action: Action, val canLaunch: Boolean, val detail: String = "")

    fun prepareForLaunch(
        context: Context,
        packageName: String,
        userId: Int,
    ): Result {
        if (!BoxSpaceCompatibilityProfile.prefersInternalApk(packageName)) {
            return Result(Action.NOT_REQUIRED, true)
        }

        val appContext = context.applicationContext
        val internalApk = File(
            appContext.applicationInfo.dataDir,
            "blackbox/data/app/$packageName/base.apk",
        )
        /**
         * An exception or null application info yields an empty string, which isSameFile treats as
         * a mismatch, so the repair path follows.
         */
        val virtualSource = runCatching {
            BlackBoxCore.getBPackageManager()
                .getApplicationInfo(packageName, 0, userId)
                ?.sourceDir
        }.getOrNull().orEmpty()

        if (
            virtualSource.isSameFile(internalApk) &&
            internalApk.isValidPackage(appContext, packageName, userId, virtualSource)
        ) {
            synchronizeSystemPathCache(packageName)
            return Result(Action.READY, true)
        }

        Log.w(
            TAG,
            "Runtime APK repair required package=$packageName user=$userId " +
                "source=$virtualSource internal=${internalApk.absolutePath}",
        )
        /**
         * The installed package is preferred only for system-code-path packages without internal
         * self update; if staging returns null, the result is FAILED before anything is stopped.
         */
        val preferInstalledPackage = BoxSpaceCompatibilityProfile.usesSystemCodePaths(packageName) &&
            !BoxSpaceCompatibilityProfile.usesInternalSelfUpdate(packageName, userId)
        val apk = ApkImportStager.stagePackageSource(
            appContext,
            packageName,
            preferInstalledPackage,
        ) { message ->
            Log.i(TAG, message)
        } ?: return failure("compatible APK source missing")

        val core = BlackBoxCore.get()
        /**
         * Every exception thrown below, including install and verification failures, becomes a
         * FAILED result carrying its message.
         */
        return runCatching {
            RuntimePreparationCache.invalidate(appContext, packageName, userId)
            core.stopPackage(packageName, userId)
            // A failure to reset activity state is ignored and does not stop the repair.
            runCatching {
                BlackBoxCore.getBActivityManager()
                    .resetPackageActivityState(packageName, userId)
            }

            val result = core.installPackageAsUser(apk, userId)
            if (!result.success) {
                // A null or blank installer message is replaced with "install failed".
                throw IllegalStateException(result.msg?.ifBlank { "install failed" } ?: "install failed")
            }

            // A profile that the package requires takes precedence over its current profile.
            BoxSpaceCompatibilityProfile.setProfileForPackage(
                packageName,
                userId,
                BoxSpaceCompatibilityProfile.requiredProfileForPackage(packageName)
                    ?: BoxSpaceCompatibilityProfile.profileForPackage(packageName, userId),
            )
            synchronizeSystemPathCache(packageName)
            val repaired = BlackBoxCore.getBPackageManager()
                .getApplicationInfo(packageName, 0, userId)
                ?.sourceDir
                .orEmpty()
            // The reinstall is accepted only if the source now resolves to the internal APK and
            // that file parses as the same package.
            if (!repaired.isSameFile(internalApk)) {
                throw IllegalStateException("virtual source remained external: $repaired")
            }
            if (!internalApk.isValidPackage(appContext, packageName, userId, repaired)) {
                throw IllegalStateException("internal APK validation failed")
            }
            Log.i(TAG, "Runtime APK repaired package=$packageName user=$userId source=$repaired")
            ApkImportStager.discard(appContext, apk) { message ->
                Log.i(TAG, message)
            }
            Result(Action.REPAIRED, true)
        }.getOrElse { error ->
            Log.e(TAG, "Runtime APK repair failed package=$packageName", error)
            failure(error.message.orEmpty())
        }
    }

    private fun failure(detail: String): Result {
        return Result(Action.FAILED, false, detail)
    }

    // Caches system package info for packages on system code paths, otherwise clears it.
    private fun synchronizeSystemPathCache(packageName: String) {
        if (BoxSpaceCompatibilityProfile.usesSystemCodePaths(packageName)) {
            BoxSpaceCompatibilityProfile.cacheSystemPackageInfo(packageName)
            return
        }
        BoxSpaceCompatibilityProfile.clearSystemPackagePaths(packageName)
    }

    private fun File.isValidPackage(
        context: Context,
        packageName: String,
        userId: Int,
        virtualSource: String,
    ): Boolean {
        // A missing or empty file is invalid without consulting the cache.
        if (!isFile || length() <= 0L) {
            return false
        }

        val fingerprint = RuntimePreparationCache.apkFingerprint(
            apk = this,
            packageName = packageName,
            userId = userId,
            virtualSource = virtualSource,
        )
        if (
            RuntimePreparationCache.hasValidatedApk(
                context,
                packageName,
                userId,
                fingerprint,
            )
        ) {
            return true
        }

        // The archive counts as valid only if PackageManager parses it and reports the same
        // package name; null or an exception counts as invalid, and only valid results are
        // recorded.
        val valid = runCatching {
            context.packageManager.getPackageArchiveInfo(absolutePath, 0)
                ?.packageName == packageName
        }.getOrDefault(false)
        if (valid) {
            RuntimePreparationCache.recordValidatedApk(
                context,
                packageName,
                userId,
                fingerprint,
            )
        }
        return valid
    }

    private fun String?.isSameFile(target: File): Boolean {
        // A null or blank source path never matches.
        val source = this?.takeIf(String::isNotBlank) ?: return false
        // Canonical paths resolve symlinks and ".." segments; if canonicalization throws, plain
        // absolute paths are compared instead.
        return runCatching {
            File(source).canonicalFile == target.canonicalFile
        }.getOrElse {
            File(source).absolutePath == target.absolutePath
        }
    }

}

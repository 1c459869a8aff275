/*
 * Stand-in for the virtualization engine's compatibility profiles, for tests and runs of this app only;
 * not the engine. It keeps the validated profile of each compatible package and the per-package
 * state the engine would apply to a clone (profile, UniTV mode, self-update, cached system paths
 * and versions, automatic-reclone clock) in the "blackbox_compat" preferences.
 */
package top.drararen.blackbox.compat

import android.content.Context
import android.content.SharedPreferences
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.core.env.BEnvironment

object BoxSpaceCompatibilityProfile {
    /** Packages without a validated profile. */
    const val PROFILE_STANDARD = "standard"
    /** Validated clones that run from their internal APK copy. */
    const val PROFILE_VALIDATED = "validated"
    /** UniTV: runs from its internal copy, loads code from the native install and follows its updates. */
    const val PROFILE_UNITV = "unitv"

    private const val UNITV_PACKAGE = "com.global.unitviptv"
    private val UNITV_PACKAGES = setOf(UNITV_PACKAGE, "com.global.unitvmobile")
    private const val NOVATV_STB_PACKAGE = "com.mm.droid.livetv.otvstb"

    private val validatedProfiles: Map<String, String> = linkedMapOf(
        UNITV_PACKAGE to PROFILE_UNITV,
        "com.szm.droid.tudotv.stb" to PROFILE_VALIDATED,
        "com.szm.droid.tudotv.mobile" to PROFILE_VALIDATED,
        "com.tv.client.droid.nexocine" to PROFILE_VALIDATED,
        "com.vod.unicine.tvapp" to PROFILE_VALIDATED,
        "com.tv.client.droid.estrela" to PROFILE_VALIDATED,
        "com.tv.client.droid.pipoca" to PROFILE_VALIDATED,
        NOVATV_STB_PACKAGE to PROFILE_VALIDATED,
        "com.unitvnet.tvod" to PROFILE_VALIDATED,
        "com.world.youcinetv" to PROFILE_VALIDATED,
        "com.global.latinotv" to PROFILE_VALIDATED,
        "com.apptv.android.nexabox" to PROFILE_VALIDATED,
        "com.android.potroplay.stb" to PROFILE_VALIDATED,
        "com.android.bonito.stb" to PROFILE_VALIDATED,
        "com.android.lupi.stb" to PROFILE_VALIDATED,
        "com.brt.ttv" to PROFILE_VALIDATED,
        "com.stream.bras" to PROFILE_VALIDATED,
    )

    data class AutomaticRecloneState(val profile: String, val startedAtMillis: Long)

    fun validatedProfilesByPackage(): Map<String, String> = validatedProfiles

    fun requiredProfileForPackage(packageName: String?): String? = validatedProfiles[packageName]

    /** The profile set for the clone, else its required one, else the standard profile. */
    fun profileForPackage(packageName: String, userId: Int): String =
        preferences().getString("profile_${userId}_$packageName", null)
            ?: requiredProfileForPackage(packageName)
            ?: PROFILE_STANDARD

    fun setProfileForPackage(packageName: String, userId: Int, profile: String) {
        preferences().edit().putString("profile_${userId}_$packageName", profile).apply()
    }

    fun isUnitv(packageName: String?): Boolean = packageName in UNITV_PACKAGES

    fun currentUnitvPackage(): String = UNITV_PACKAGE

    fun isNovaTvStb(packageName: String?): Boolean = packageName == NOVATV_STB_PACKAGE

    fun prefersInternalApk(packageName: String?): Boolean =
        requiredProfileForPackage(packageName) != null || isUnitv(packageName)

    fun usesSystemCodePaths(packageName: String?): Boolean = isUnitv(packageName)

    fun requiresSystemPackageUpdate(packageName: String?): Boolean = usesSystemCodePaths(packageName)

    fun hasInternalApk(packageName: String): Boolean =
        BEnvironment.getBaseApk(packageName).let { it.isFile && it.length() > 0L }

    /** 0 means unset. */
    fun getUnitvMode(packageName: String): Int = preferences().getInt("unitv_mode_$packageName", 0)

    fun setUnitvMode(packageName: String, mode: Int) {
        preferences().edit().putInt("unitv_mode_$packageName", mode).apply()
    }

    fun usesInternalSelfUpdate(packageName: String, userId: Int): Boolean =
        preferences().getBoolean("self_update_${userId}_$packageName", false)

    fun setInternalSelfUpdate(packageName: String, userId: Int, enabled: Boolean) {
        preferences().edit().putBoolean("self_update_${userId}_$packageName", enabled).apply()
    }

    fun cachePackageVersionInfo(
        packageName: String,
        versionCode: Long,
        versionName: String,
        reportedVersionCode: Long,
        reportedVersionName: String,
    ) {
        preferences().edit()
            .putLong("version_code_$packageName", versionCode)
            .putString("version_name_$packageName", versionName)
            .putLong("reported_version_code_$packageName", reportedVersionCode)
            .putString("reported_version_name_$packageName", reportedVersionName)
            .apply()
    }

    fun cacheSystemPackagePaths(packageName: String, sourceDir: String, nativeLibraryDir: String, dataDir: String) {
        preferences().edit()
            .putString("system_source_$packageName", sourceDir)
            .putString("system_lib_$packageName", nativeLibraryDir)
            .putString("system_data_$packageName", dataDir)
            .apply()
    }

    /** Caches the paths of the package's native install; clears them when it is not installed. */
    fun cacheSystemPackageInfo(packageName: String) {
        val info = runCatching { BlackBoxCore.getPackageManager().getApplicationInfo(packageName, 0) }.getOrNull()
            ?: return clearSystemPackagePaths(packageName)
        cacheSystemPackagePaths(packageName, info.sourceDir.orEmpty(), info.nativeLibraryDir.orEmpty(), info.dataDir.orEmpty())
    }

    fun clearSystemPackagePaths(packageName: String) {
        preferences().edit()
            .remove("system_source_$packageName")
            .remove("system_lib_$packageName")
            .remove("system_data_$packageName")
            .apply()
    }

    fun automaticRecloneStateForPackage(packageName: String, userId: Int): AutomaticRecloneState? {
        val preferences = preferences()
        val profile = preferences.getString("reclone_profile_${userId}_$packageName", null) ?: return null
        return AutomaticRecloneState(profile, preferences.getLong("reclone_started_${userId}_$packageName", 0L))
    }

    fun setAutomaticRecloneState(packageName: String, userId: Int, profile: String, startedAtMillis: Long) {
        preferences().edit()
            .putString("reclone_profile_${userId}_$packageName", profile)
            .putLong("reclone_started_${userId}_$packageName", startedAtMillis)
            .apply()
    }

    fun clearAutomaticRecloneState(packageName: String, userId: Int) {
        preferences().edit()
            .remove("reclone_profile_${userId}_$packageName")
            .remove("reclone_started_${userId}_$packageName")
            .apply()
    }

    private fun preferences(): SharedPreferences =
        BlackBoxCore.getContext().getSharedPreferences("blackbox_compat", Context.MODE_PRIVATE)
}

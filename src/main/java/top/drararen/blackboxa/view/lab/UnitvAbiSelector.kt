/*
 * Picks ABI names from the Build CPU fields, Build.SUPPORTED_ABIS and an optional native library
 * directory path. selectRuntimePackageAbi reduces the CPU fields to one of four names and falls
 * back to armeabi-v7a. needsExtractedNativeLibraries checks whether that runtime ABI and the ABI
 * read from the path differ in bitness, and also returns true on any x86 device.
 * selectIjiamiAssetAbi tries the same sources in turn and writes 32-bit ARM as "armeabi".
 */
package top.drararen.blackboxa.view.lab

import android.os.Build
import java.util.Locale

object UnitvAbiSelector {

    fun selectRuntimePackageAbi(): String {
        return runtimePackageAbi() ?: ZYGOTE_RUNTIME_ABI
    }

    fun needsExtractedNativeLibraries(
            nativeLibraryDir: String? = null
    ): Boolean {
        return shouldExtractNativeLibraries(
                runtimeAbi = selectRuntimePackageAbi(),
                nativeLibraryDir = nativeLibraryDir,
                deviceAbis = supportedAbis()
        )
    }

    internal fun shouldExtractNativeLibraries(
            runtimeAbi: String,
            nativeLibraryDir: String?,
            deviceAbis: List<String>
    ): Boolean {
        val nativeLibraryAbi = abiFromNativeLibraryDir(nativeLibraryDir)
        // Example: path "/data/app/x/lib/arm64" gives arm64-v8a, which is 64-bit, while runtime
        // armeabi-v7a is 32-bit, so the result is true. A null or unrecognised path skips this
        // check.
        if (nativeLibraryAbi != null &&
                        is64BitAbi(nativeLibraryAbi) != is64BitAbi(runtimeAbi)
        ) {
            return true
        }

        // Reached when the bitness matches or the path is unknown. Any x86 or x86_64 entry, in any
        // position, returns true.
        return deviceAbis.any { abi ->
            abi == "x86" || abi == "x86_64"
        }
    }

    fun selectIjiamiAssetAbi(nativeLibraryDir: String? = null): String {
        // Order: runtime ABI (armeabi-v7a rewritten as armeabi), then the path, then the supported
        // list, then armeabi. Later steps run only when neither CPU field is recognised.
        return runtimePackageAbi()?.let { if (it == "armeabi-v7a") LEGACY_ARM_ASSET_ABI else it }
                ?: abiFromNativeLibraryDir(nativeLibraryDir)
                ?: abiFromList(supportedAbis()) ?: LEGACY_ARM_ASSET_ABI
    }

    private fun runtimePackageAbi(): String? {
        // CPU_ABI is tried before CPU_ABI2. Both ARM 32-bit names become armeabi-v7a, and unknown
        // values are skipped.
        return listOf(
                        @Suppress("DEPRECATION") Build.CPU_ABI,
                        @Suppress("DEPRECATION") Build.CPU_ABI2
                )
                .firstNotNullOfOrNull { abi ->
                    when (abi) {
                        "arm64-v8a" -> "arm64-v8a"
                        "x86_64" -> "x86_64"
                        "armeabi-v7a", "armeabi" -> "armeabi-v7a"
                        "x86" -> "x86"
                        else -> null
                    }
                }
    }

    private fun supportedAbis(): List<String> = Build.SUPPORTED_ABIS.toList()

    private fun abiFromNativeLibraryDir(nativeLibraryDir: String?): String? {
        if (nativeLibraryDir.isNullOrBlank()) return null

        val lower = nativeLibraryDir.lowercase(Locale.US)
        // Branch order matters. "/lib/arm64" also contains "/lib/arm", so arm64 is tested first.
        // "/x86_64" also contains "/x86", so x86_64 comes before x86.
        return when {
            lower.contains("arm64-v8a") ||
                    lower.contains("/lib/arm64") ||
                    lower.endsWith("/arm64") -> "arm64-v8a"

            lower.contains("armeabi") ||
                    lower.contains("/lib/arm") ||
                    lower.endsWith("/arm") -> LEGACY_ARM_ASSET_ABI

            lower.contains("x86_64") -> "x86_64"

            lower.contains("/x86") || lower.endsWith("x86") -> "x86"

            else -> null
        }
    }

    private fun abiFromList(
            abis: List<String>
    ): String? {
        // The first recognised entry wins, in the device's preference order. Unlike
        // runtimePackageAbi, this maps both 32-bit ARM names to armeabi.
        return abis.firstNotNullOfOrNull { abi ->
            when (abi) {
                "arm64-v8a" -> "arm64-v8a"
                "x86_64" -> "x86_64"
                "armeabi-v7a", "armeabi" -> LEGACY_ARM_ASSET_ABI
                "x86" -> "x86"
                else -> null
            }
        }
    }

    private fun is64BitAbi(abi: String): Boolean {
        return abi == "arm64-v8a" || abi == "x86_64"
    }

    private const val LEGACY_ARM_ASSET_ABI = "armeabi"
    private const val ZYGOTE_RUNTIME_ABI = "armeabi-v7a"
}

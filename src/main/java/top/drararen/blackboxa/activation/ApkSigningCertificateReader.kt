/*
 * Collects SHA-256 hex digests of the running package's signing certificates. currentPackageInfo
 * requests the package with signingFlags. digests hashes every signer that the PackageInfo
 * exposes. currentDigests uses v1Digests only when the package manager yields no digests;
 * v1Digests scans the installed APK's JAR entries.
 */
package top.drararen.blackboxa.activation

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.util.jar.JarFile

internal object ApkSigningCertificateReader {
    fun currentPackageInfo(context: Context): PackageInfo {
        val flags = signingFlags()
        return context.packageManager.getPackageInfo(context.packageName, flags)
    }

    fun digests(info: PackageInfo): Set<String> {
        val signatures = linkedSetOf<Signature>()
        // On P and later, signingInfo adds the current signers and the rotation history; the
        // linked set drops signers that repeat in the legacy array and keeps first-seen order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.let {
                signatures += it.apkContentsSigners ?: emptyArray()
                signatures += it.signingCertificateHistory ?: emptyArray()
            }
        }
        signatures += info.signatures ?: emptyArray()
        return signatures
            .map { ActivationCrypto.sha256Hex(it.toByteArray()) }
            .toCollection(linkedSetOf())
    }

    fun currentDigests(context: Context, info: PackageInfo = currentPackageInfo(context)): Set<String> {
        val packageDigests = digests(info)
        if (packageDigests.isNotEmpty()) return packageDigests
        // Fall back to reading the JAR (v1) signatures straight from the installed APK.
        return info.applicationInfo?.sourceDir?.let { sourceDir ->
            v1Digests(File(sourceDir))
        }.orEmpty()
    }

    fun v1Digests(file: File): Set<String> {
        val buffer = ByteArray(64 * 1024)
        // Passing true turns on JAR verification, which is what fills each entry's certificates
        // after it is read.
        JarFile(file, true).use { jar ->
            var expected: Set<String>? = null
            val entries = jar.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                // META-INF entries hold the signature files themselves, so they are skipped.
                if (entry.isDirectory || entry.name.startsWith("META-INF/", ignoreCase = true)) continue
                // Entry certificates are only available once the entry has been read completely.
                jar.getInputStream(entry).use { input ->
                    while (input.read(buffer) >= 0) Unit
                }
                val entryDigests = entry.certificates.orEmpty()
                    .map { ActivationCrypto.sha256Hex(it.encoded) }
                    .toCollection(linkedSetOf())
                // An unsigned entry, or one whose signer set differs from the first entry's,
                // rejects the whole APK with an empty set; for example, entries signed by {A} and
                // then {A,B} fail.
                if (entryDigests.isEmpty()) return emptySet()
                if (expected == null) {
                    expected = entryDigests
                } else if (expected != entryDigests) {
                    return emptySet()
                }
            }
            // An APK with no entries outside META-INF leaves expected null and returns an empty
            // set.
            return expected.orEmpty()
        }
    }

    /**
     * On P and later both flags are requested, so digests can read signingInfo as well as the
     * legacy signatures array.
     */
    fun signingFlags(): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        @Suppress("DEPRECATION")
        PackageManager.GET_SIGNING_CERTIFICATES or
            PackageManager.GET_SIGNATURES
    } else {
        @Suppress("DEPRECATION")
        PackageManager.GET_SIGNATURES
    }
}

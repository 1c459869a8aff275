/*
 * Downloads an APK into a directory, reporting percentage progress and allowing cancellation. It
 * then checks the file's size, SHA-256, package name, version code and name, and signing
 * certificate against expected values. Data lands in a ".part" file that is renamed to the final
 * name only after every check passes. On any failure both files are deleted and the error
 * rethrown. The public overload takes its directory and expected values from a
 * ShortcutCompanionDownload.
 */
package top.drararen.blackboxa.app

import android.content.Context
import android.os.Build
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import top.drararen.blackboxa.activation.ApkSigningCertificateReader
import top.drararen.blackboxa.activation.SecureHttpClient
import top.drararen.blackboxa.data.ShortcutCompanionDownload
import top.drararen.blackboxa.util.ApkDownloadCache

/** Temporarily downloads a fixed shortcut APK outside the virtual APK deployment path. */
class ShortcutCompanionDownloadManager internal constructor(
    private val context: Context,
    private val http: SecureHttpClient = SecureHttpClient(),
) {
    fun downloadAndValidate(
        shortcut: ShortcutCompanionDownload,
        onProgress: (Int) -> Unit,
        isCancelled: () -> Boolean = { false },
    ): File = downloadAndValidate(
        ApkDownloadCache.shortcutsDirectory(context), shortcut.slug, shortcut.downloadUrl,
        Expected(shortcut.fileSize, shortcut.sha256, shortcut.packageName, shortcut.versionCode,
            shortcut.versionName, shortcut.certificateSha256),
        onProgress, isCancelled,
    )

    /** What a downloaded APK must match: the catalog's signed size, hash, package, version and certificate. */
    internal data class Expected(
        val fileSize: Long,
        val sha256: String,
        val packageName: String,
        val versionCode: Long,
        val versionName: String,
        val certificateSha256: String,
    )

    /** The download and its checks, also for the compatible catalog's apps in their own folder. */
    internal fun downloadAndValidate(
        directory: File,
        slug: String,
        downloadUrl: String,
        expected: Expected,
        onProgress: (Int) -> Unit,
        isCancelled: () -> Boolean,
    ): File {
        // Removes every earlier entry in the directory first, so stale or partial files from past
        // attempts never remain beside the new one.
        directory.listFiles().orEmpty().forEach { it.deleteRecursively() }
        val temp = File(directory, "$slug.apk.part")
        val target = File(directory, "$slug.apk")
        return runCatching {
            http.downloadPublicApk(downloadUrl, temp, expected.fileSize) { read, total ->
                if (isCancelled()) throw CancellationException()
                // Total is clamped to at least 1 to avoid division by zero; e.g. 512 read of 2048
                // gives 25.
                onProgress((read * 100 / total.coerceAtLeast(1)).toInt().coerceIn(0, 100))
            }
            validate(temp, expected)
            // An existing target is deleted before renaming, since renameTo may fail when the
            // destination exists. check turns a failed delete or rename into an error.
            check(!target.exists() || target.delete())
            check(temp.renameTo(target))
        }.fold({ target }, { error ->
            temp.delete()
            target.delete()
            throw error
        })
    }

    private fun validate(file: File, expected: Expected) {
        require(file.isFile && file.length() == expected.fileSize)
        require(file.sha256() == expected.sha256)
        val flags = ApkSigningCertificateReader.signingFlags()
        val info = requireNotNull(context.packageManager.getPackageArchiveInfo(file.absolutePath, flags))
        require(info.packageName == expected.packageName)
        // longVersionCode exists from API 28; older releases only offer the int versionCode.
        val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
            else @Suppress("DEPRECATION") info.versionCode.toLong()
        require(version == expected.versionCode)
        require(info.versionName == expected.versionName)
        val certificates = ApkSigningCertificateReader.digests(info)
            .ifEmpty { ApkSigningCertificateReader.v1Digests(file) }
        require(expected.certificateSha256 in certificates)
    }

    private fun File.sha256(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}

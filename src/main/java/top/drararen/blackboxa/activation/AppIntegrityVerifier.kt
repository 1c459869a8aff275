/*
 * Decides whether the running app is signed by one pinned certificate digest and, for release
 * checks, whether the installation also matches a manifest. The certificate result is cached
 * against lastUpdateTime, so an update or reinstall forces a fresh digest comparison.
 */
package top.drararen.blackboxa.activation

import android.content.Context
import org.json.JSONObject
import java.util.Locale

object AppIntegrityVerifier {
    class AppIntegrityException(val stage: AppIntegrityStage) : SecurityException(stage.name)

    enum class AppIntegrityStage {
        CERTIFICATE,
        RELEASE_MANIFEST,
        APK_FILE,
    }

    private data class CertificateCache(val lastUpdateTime: Long, val trusted: Boolean)

    /**
     * Volatile so threads see the latest entry; a stale entry is bypassed, not cleared, when
     * lastUpdateTime changes.
     */
    @Volatile
    private var certificateCache: CertificateCache? = null

    /**
     * Any exception while reading the package or its digests yields false and leaves the cache
     * unchanged.
     */
    fun hasOfficialCertificate(context: Context): Boolean = runCatching {
        val info = ApkSigningCertificateReader.currentPackageInfo(context)
        certificateCache?.takeIf { it.lastUpdateTime == info.lastUpdateTime }?.let { return@runCatching it.trusted }

        val trustedDigest = "c15d4e61c412de83269a710c913a6a25465629192d2fc0a6f0aa42476392c506".lowercase(Locale.ROOT)
        // The pinned value counts only if it is exactly 64 lowercase hex characters.
        val active = trustedDigest.matches(Regex("^[0-9a-f]{64}$")) &&
            ApkSigningCertificateReader.currentDigests(context, info).contains(trustedDigest)
        certificateCache = CertificateCache(info.lastUpdateTime, active)
        active
    }.getOrDefault(false)

    fun requireOfficialCertificate(context: Context) {
        if (!hasOfficialCertificate(context)) {
            throw AppIntegrityException(AppIntegrityStage.CERTIFICATE)
        }
    }

    fun requireCurrentRelease(context: Context, manifest: JSONObject) {
        requireOfficialCertificate(context)
        try {
            MandatoryUpdateManager(context).validateCurrentInstallation(manifest)
        } catch (error: AppIntegrityException) {
            throw error
        } catch (error: Throwable) {
            throw AppIntegrityException(AppIntegrityStage.RELEASE_MANIFEST).apply { initCause(error) }
        }
    }
}

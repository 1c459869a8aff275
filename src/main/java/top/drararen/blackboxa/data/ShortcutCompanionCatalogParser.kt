/*
 * Turns a versioned JSON catalog of shortcut companion APKs into a map keyed by parent package
 * name. parse checks the exact top-level and per-item key sets, builds ShortcutCompanionDownload
 * values with lowercased hashes, then passes the list to validate. validate cross-checks each
 * entry against ShortcutCompanionCatalog and fixed limits. Any failed check throws from require,
 * so callers get either a fully checked map or an exception.
 */
package top.drararen.blackboxa.data

import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object ShortcutCompanionCatalogParser {
    private const val MAX_APK_BYTES = 10 * 1024 * 1024L
    private val SHA256 = Regex("^[0-9a-f]{64}$")
    private val FIELDS = setOf("name", "parent_slug", "parent_package_name", "slug", "package_name", "download_url", "file_size", "sha256", "version_code", "version_name", "certificate_sha256", "minimum_reuse_version_code")

    fun parse(response: JSONObject): Map<String, ShortcutCompanionDownload> {
        // The top level must have exactly the keys v and shortcuts; an extra or missing key is
        // rejected.
        require(response.keys().asSequence().toSet() == setOf("v", "shortcuts"))
        require(response.getInt("v") == 1)
        val array: JSONArray = response.getJSONArray("shortcuts")
        val catalog = ArrayList<ShortcutCompanionDownload>()
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            // Each item must carry exactly the FIELDS keys, so an unknown or absent field fails
            // instead of being ignored.
            require(item.keys().asSequence().toSet() == FIELDS)
            catalog += ShortcutCompanionDownload(
                name = item.getString("name"),
                parentPackageName = item.getString("parent_package_name"),
                parentSlug = item.getString("parent_slug"),
                packageName = item.getString("package_name"),
                slug = item.getString("slug"),
                downloadUrl = item.getString("download_url"),
                fileSize = item.getLong("file_size"),
                sha256 = item.getString("sha256").lowercase(Locale.ROOT),
                versionCode = item.getLong("version_code"),
                versionName = item.getString("version_name"),
                certificateSha256 = item.getString("certificate_sha256").lowercase(Locale.ROOT),
                minimumReuseVersionCode = item.getInt("minimum_reuse_version_code"),
            )
        }
        return validate(catalog)
    }

    fun validate(candidates: List<ShortcutCompanionDownload>): Map<String, ShortcutCompanionDownload> {
        val byParent = LinkedHashMap<String, ShortcutCompanionDownload>()
        candidates.forEach { candidate ->
            val known = requireNotNull(ShortcutCompanionCatalog.findByVirtualPackage(candidate.parentPackageName))
            require(candidate.name == known.displayName)
            require(candidate.parentSlug == known.applicationDownloadSlug)
            require(candidate.packageName == known.companionPackageName)
            require(candidate.slug == known.companionDownloadSlug)
            require(candidate.minimumReuseVersionCode == known.minimumReuseVersionCode)
            // Size must be from 1 byte up to 10485760 bytes, so zero or negative sizes fail.
            require(candidate.fileSize in 1..MAX_APK_BYTES)
            require(candidate.sha256.matches(SHA256))
            require(candidate.certificateSha256.matches(SHA256))
            // The signing certificate hash must equal one fixed value.
            require(candidate.certificateSha256 == "c15d4e61c412de83269a710c913a6a25465629192d2fc0a6f0aa42476392c506".lowercase(Locale.ROOT))
            require(candidate.versionCode > 0)
            require(candidate.versionName.isNotBlank() && candidate.versionName.length <= 100)
            require(isExpectedDownloadUrl(candidate.downloadUrl, candidate.slug))
            // put returns the earlier entry for a repeated parent package, so a second companion
            // for the same parent fails with this message.
            require(byParent.put(candidate.parentPackageName, candidate) == null) { "Duplicate shortcut companion in server catalog" }
        }
        return byParent
    }

    private fun isExpectedDownloadUrl(value: String, slug: String): Boolean {
        val base = URL("https://downloads.example")
        val url = URL(value)
        return url.protocol == "https" && url.host == base.host && effectivePort(url) == effectivePort(base) && url.path == "/a/$slug" && url.query == null && url.ref == null
    }

    /**
     * URL.port is -1 when no port is written, so an explicit :443 compares equal to an omitted
     * port.
     */
    private fun effectivePort(url: URL): Int = if (url.port >= 0) url.port else when (url.protocol) { "https" -> 443; else -> url.defaultPort }
}

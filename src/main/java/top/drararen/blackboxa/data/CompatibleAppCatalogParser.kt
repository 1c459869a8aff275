/*
 * Turns the catalog JSON reply into downloads keyed by package name, rejecting the whole reply on
 * the first mismatch. parse checks exact key sets, reads each item, then hands the list to
 * validate, which checks every entry against CompatibleCloneCatalog, the URL shape and value
 * ranges; failures throw IllegalArgumentException or, from the getters, JSONException.
 */
package top.drararen.blackboxa.data

import org.json.JSONObject
import java.net.URL
import java.util.Locale

object CompatibleAppCatalogParser {
    private object Constants {
        val SHA256 = Regex("^[0-9a-f]{64}$")
        /**
         * 100 MiB, i.e. 104,857,600 bytes; sizes from 1 up to this, inclusive, are accepted.
         */
        const val MAX_APK_BYTES = 100L * 1024L * 1024L

        val APPLICATION_FIELDS = setOf(
            "name",
            "slug",
            "package_name",
            "download_url",
            "file_size",
            "sha256",
            "version_code",
            "version_name",
            "certificate_sha256"
        )
    }

    fun parse(response: JSONObject): Map<String, CompatibleAppDownload> {
        // Exactly the keys v and applications; an extra or missing key fails here.
        require(response.keys().asSequence().toSet() == setOf("v", "applications"))
        require(response.getInt("v") == 1)
        val applications = response.getJSONArray("applications")
        val downloads = buildList {
            for (index in 0 until applications.length()) {
                val item = applications.getJSONObject(index)
                // Set equality, so unknown fields are rejected as well as missing ones.
                require(item.keys().asSequence().toSet() == Constants.APPLICATION_FIELDS)
                add(
                    CompatibleAppDownload(
                        packageName = item.getString("package_name"),
                        slug = item.getString("slug"),
                        downloadUrl = item.getString("download_url"),
                        fileSize = item.getLong("file_size"),
                        sha256 = item.getString("sha256").lowercase(Locale.ROOT),
                        versionCode = item.getLong("version_code"),
                        versionName = item.getString("version_name"),
                        certificateSha256 = item.getString("certificate_sha256").lowercase(Locale.ROOT)
                    )
                )
            }
        }
        return validate(downloads)
    }

    fun validate(candidates: List<CompatibleAppDownload>): Map<String, CompatibleAppDownload> {
        // The linked map keeps the catalog's item order in the result.
        val result = linkedMapOf<String, CompatibleAppDownload>()
        for (download in candidates) {
            // A package absent from CompatibleCloneCatalog fails the whole catalog, as does a slug
            // differing from its downloadSlug.
            val reference = requireNotNull(CompatibleCloneCatalog.find(download.packageName))
            require(download.slug == reference.downloadSlug)
            require(isExpectedDownloadUrl(download.downloadUrl, download.slug))
            // Lowercased again because validate is public and can receive lists not built by
            // parse.
            val canonical = download.copy(
                sha256 = download.sha256.lowercase(Locale.ROOT),
                certificateSha256 = download.certificateSha256.lowercase(Locale.ROOT)
            )
            require(download.fileSize in 1..Constants.MAX_APK_BYTES)
            require(canonical.sha256.matches(Constants.SHA256))
            require(canonical.certificateSha256.matches(Constants.SHA256))
            require(download.versionCode > 0)
            require(download.versionName.isNotBlank() && download.versionName.length <= 100)
            // put returns the previous value, so a second entry with the same package name gets
            // non-null and throws.
            require(result.put(download.packageName, canonical) == null) {
                "Duplicate compatible application in server catalog"
            }
        }
        return result
    }

    // Only plain https links to /a/<slug> on the backend host are accepted.
    private fun isExpectedDownloadUrl(raw: String, slug: String): Boolean {
        val expected = URL("https://backend.example")
        val actual = URL(raw)
        return actual.protocol == "https" &&
            actual.host == expected.host &&
            actual.effectivePort() == expected.effectivePort() &&
            actual.path == "/a/$slug" &&
            actual.query == null &&
            actual.ref == null
    }

    private fun URL.effectivePort(): Int = when {
        port >= 0 -> port
        protocol == "https" -> 443
        else -> defaultPort
    }
}

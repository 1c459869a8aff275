/*
 * One companion APK catalog entry; ShortcutCompanionCatalogParser.validate checks its fields
 * against the known companion and fixed limits.
 */
package top.drararen.blackboxa.data

data class ShortcutCompanionDownload(
    val name: String,
    val parentPackageName: String,
    val parentSlug: String,
    val packageName: String,
    val slug: String,
    val downloadUrl: String,
    val fileSize: Long,
    val sha256: String,
    val versionCode: Long,
    val versionName: String,
    val certificateSha256: String,
    val minimumReuseVersionCode: Int,
)

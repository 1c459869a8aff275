/*
 * One catalog entry: APK download link plus its expected size, hashes and version.
 */
package top.drararen.blackboxa.data

data class CompatibleAppDownload(
    val packageName: String,
    val slug: String,
    val downloadUrl: String,
    val fileSize: Long,
    val sha256: String,
    val versionCode: Long,
    val versionName: String,
    val certificateSha256: String
)

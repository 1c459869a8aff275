/*
 * Records, in a marker file inside the extraction directory, a fingerprint line followed by one
 * name:size line per extracted library. record writes the marker through a temporary file and a
 * rename. isReady reads it back and checks every listed file on disk, and invalidate deletes both
 * the marker and the temporary file. The fingerprint from sourceFingerprint must be the same value
 * passed to record and later to isReady.
 */
package top.drararen.blackboxa.app

import java.io.File

/**
 * Records proof that an APK lib/ tree has been fully extracted.
 *
 * The source APK identity (path, size, modification time) and the ABI are part
 * of the fingerprint, so a changed APK or ABI forces a fresh extraction. File
 * names and sizes provide a fast readability check.
 */
internal object NativeLibraryExtractionCache {
    private const val MARKER = ".reuse-native-libs-v1"

    data class Entry(val name: String, val size: Long)

    fun sourceFingerprint(apk: File, abi: String): String {
        /**
         * The fields are joined with a NUL character before digesting, so values such as the path
         * and the size stay separate in the hashed string.
         */
        return RuntimePreparationCache.stableDigest(
            listOf(
                "753",
                apk.absolutePath,
                apk.length().toString(),
                apk.lastModified().toString(),
                abi,
            ).joinToString("\u0000"),
        )
    }

    fun isReady(targetDir: File, fingerprint: String): Boolean {
        val marker = File(targetDir, MARKER)
        if (!marker.isFile) return false
        val lines = runCatching { marker.readLines(Charsets.UTF_8) }.getOrNull()
            ?: return false
        // A marker holding only the fingerprint line is treated as not ready, which matches record
        // refusing an empty entry list.
        if (lines.firstOrNull() != fingerprint || lines.size < 2) return false
        return lines.drop(1).all { line ->
            val separator = line.lastIndexOf(':')
            if (separator <= 0) return@all false
            val name = line.substring(0, separator)
            val size = line.substring(separator + 1).toLongOrNull()
                ?: return@all false
            val file = File(targetDir, name)
            // One missing, resized, unreadable or non-executable file makes the whole check false.
            file.isFile &&
                file.length() == size &&
                file.canRead() &&
                file.canExecute()
        }
    }

    fun record(
        targetDir: File,
        fingerprint: String,
        entries: List<Entry>,
    ) {
        require(entries.isNotEmpty())
        targetDir.mkdirs()
        val marker = File(targetDir, MARKER)
        val temporary = File(targetDir, "$MARKER.tmp")
        val content = buildString {
            appendLine(fingerprint)
            // Sorting by name makes the marker content identical for the same entries in any
            // order.
            entries.sortedBy { it.name }.forEach { entry ->
                append(entry.name)
                append(':')
                append(entry.size)
                appendLine()
            }
        }
        temporary.writeText(content, Charsets.UTF_8)
        // The old marker must be gone before the rename; if deleting it fails, the temporary file
        // is removed and an IllegalStateException is thrown.
        check(!marker.exists() || marker.delete()) {
            temporary.delete()
            "Unable to replace native library cache marker"
        }
        check(temporary.renameTo(marker)) {
            "Unable to finalize native library cache marker"
        }
    }

    fun invalidate(targetDir: File) {
        File(targetDir, MARKER).delete()
        File(targetDir, "$MARKER.tmp").delete()
    }
}

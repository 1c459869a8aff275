/*
 * Copies APKs from content or file URIs and plain paths into a private stage directory under
 * filesDir, and finds a staged APK for a given package name. Each copy goes through copyToStage,
 * which writes a .tmp file and renames it, and is named by targetFor from a sanitized name plus a
 * short SHA-1 of a seed, so the same seed always maps to the same file. The staging entry points
 * call prune first, which keeps only the newest MAX_STAGED_APKS files, or only the preserved
 * source when it already lives in the stage directory. stagePackageSource ranks candidate
 * archives, checks that each is a ZIP with the right package name, and rejects one whose version
 * matches the copy installed in BlackBox but lacks that copy's launch activity.
 */
package top.drararen.blackboxa.util

import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale
import top.drararen.blackbox.BlackBoxCore

object ApkImportStager {

    /**
     * Subdirectory of filesDir; discard and prune only act on its direct children.
     */
    private const val STAGE_DIR = "boxspace_apk_stage"
    /**
     * How many staged files prune keeps when no source is being preserved.
     */
    private const val MAX_STAGED_APKS = 1

    /**
     * True when the expected class is one of the archive's activities, or when a non-blank alias
     * target is. Example: expected "a.Alias", names ["a.Main"], alias "a.Main" gives true; with
     * alias null it gives false.
     */
    internal fun launchComponentMatchesArchive(
        expectedClassName: String,
        archiveActivityNames: Collection<String>,
        aliasTargetActivity: String?
    ): Boolean {
        if (archiveActivityNames.isNotEmpty() && archiveActivityNames.any { it == expectedClassName }) {
            return true
        }
        if (!aliasTargetActivity.isNullOrBlank() && archiveActivityNames.any { it == aliasTargetActivity }) {
            return true
        }
        return false
    }

    /**
     * Prunes with nothing preserved and logs only when at least one file was actually deleted.
     */
    fun trimRetainedCache(context: Context, logger: ((String) -> Unit)? = null) {
        val removed = prune(context)
        if (removed > 0) {
            logger?.invoke("apk stage cache trimmed deleted=$removed retained=$MAX_STAGED_APKS")
        }
    }

    /**
     * A null file counts as already discarded. Returns false when either path cannot be
     * canonicalized or the file is not a direct child of the stage directory, so nothing outside
     * it is deleted; a file that is already gone counts as deleted.
     */
    fun discard(context: Context, stagedApk: File?, logger: ((String) -> Unit)? = null): Boolean {
        if (stagedApk == null) return true
        val stageDir = runCatching { File(context.filesDir, STAGE_DIR).canonicalFile }.getOrNull() ?: return false
        val target = runCatching { stagedApk.canonicalFile }.getOrNull() ?: return false
        // Both sides are canonical, so a path such as stage/../other resolves first and fails this
        // parent check.
        if (target.parentFile != stageDir) return false
        val deleted = !target.exists() || target.delete()
        logger?.invoke("apk stage discard path=${target.absolutePath} deleted=$deleted")
        return deleted
    }

    /**
     * Blank input returns null. URIs go to stage, which throws on failure and prunes again; any
     * other string returns null when no readable candidate is found.
     */
    fun stageIfApkSource(context: Context, source: String, logger: ((String) -> Unit)? = null): File? {
        if (source.isBlank()) return null
        prune(context, preserveSource = source)
        return when {
            source.isContentUri() || source.isFileUri() -> stage(context, source, logger)
            else -> resolveReadableFile(context, source, logger)?.let { stageFile(context, it, logger) }
        }
    }

    fun stagePackageSource(
        context: Context,
        packageName: String,
        preferInstalledPackage: Boolean = false,
        logger: ((String) -> Unit)? = null
    ): File? {
        if (packageName.isBlank()) return null
        prune(context)
        // An ordered set, so insertion order is the priority order and a path added twice is tried
        // once.
        val candidates = linkedSetOf<File>()
        val hostBase = File(context.applicationInfo.dataDir, "blackbox/data/app/$packageName/base.apk")
        // Stays null when the device package manager cannot resolve the package, because the
        // exception is caught.
        val publicBase = runCatching {
            val info: ApplicationInfo = context.packageManager.getApplicationInfo(packageName, 0)
            File(info.sourceDir)
        }.getOrNull()
        if (preferInstalledPackage) {
            publicBase?.let(candidates::add)
            candidates.add(hostBase)
        } else {
            candidates.add(hostBase)
            publicBase?.let(candidates::add)
        }
        // Already staged files are appended newest first as a last resort; they still have to pass
        // the package-name check below.
        File(context.filesDir, STAGE_DIR).listFiles()
            ?.filter { it.isFile }
            ?.sortedByDescending { it.lastModified() }
            ?.let(candidates::addAll)

        val blackBoxPackageManager = BlackBoxCore.getBPackageManager()
        val installedInBlackBox = runCatching {
            blackBoxPackageManager.isInstalled(packageName, 0)
        }.getOrDefault(false)
        // Both expected values stay null unless BlackBox reports the package installed, and a
        // failing lookup also gives null, which turns off the launch check.
        val expectedLaunchComponent = if (installedInBlackBox) {
            runCatching {
                blackBoxPackageManager.getLaunchIntentForPackage(packageName, 0)?.component
            }.getOrNull()
        } else {
            null
        }
        val expectedVersionCode = if (installedInBlackBox) {
            runCatching {
                blackBoxPackageManager.getPackageInfo(packageName, 0, 0)?.versionCode
            }.getOrNull()
        } else {
            null
        }

        // The first candidate that passes the checks is staged and returned; an exception from
        // stageFile propagates instead of moving on to the next candidate.
        candidates.firstNotNullOfOrNull { file ->
            if (!canReadApk(file)) return@firstNotNullOfOrNull null
            val archiveInfo = runCatching {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageArchiveInfo(
                    file.absolutePath,
                    PackageManager.GET_ACTIVITIES or PackageManager.GET_META_DATA
                )
            }.getOrNull()
            // Archives that fail to parse, or that belong to another package, are skipped.
            if (archiveInfo == null || archiveInfo.packageName != packageName) {
                return@firstNotNullOfOrNull null
            }
            // The launch check runs only when version codes are equal. Example: BlackBox has
            // version 5 launching com.x.Main; an archive at version 5 without com.x.Main is
            // rejected, while one at version 6 is accepted unchecked.
            if (expectedVersionCode != null &&
                archiveInfo.versionCode == expectedVersionCode &&
                expectedLaunchComponent != null &&
                !archiveContainsExpectedLaunch(context, archiveInfo.activities, expectedLaunchComponent)
            ) {
                logger?.invoke(
                    "apk source rejected package=$packageName source=${file.absolutePath} " +
                        "missingLaunch=${expectedLaunchComponent.flattenToShortString()}"
                )
                return@firstNotNullOfOrNull null
            }
            logger?.invoke(
                "internal apk source resolved package=$packageName preferInstalled=$preferInstalledPackage source=${file.absolutePath}"
            )
            stageFile(context, file, logger)
        }?.let { return it }

        logger?.invoke("internal apk source missing package=$packageName")
        return null
    }

    /**
     * First tries a direct name match. If that fails, it asks the device package manager for the
     * component's targetActivity (its alias target); if that lookup throws, the target is null and
     * the result is false.
     */
    private fun archiveContainsExpectedLaunch(
        context: Context,
        archiveActivities: Array<ActivityInfo>?,
        expectedLaunchComponent: ComponentName
    ): Boolean {
        val activityNames = archiveActivities.orEmpty().map { it.name }
        if (launchComponentMatchesArchive(
                expectedClassName = expectedLaunchComponent.className,
                archiveActivityNames = activityNames,
                aliasTargetActivity = null
            )
        ) {
            return true
        }
        val aliasTarget = runCatching {
            context.packageManager.getActivityInfo(
                expectedLaunchComponent,
                PackageManager.GET_META_DATA or PackageManager.MATCH_DISABLED_COMPONENTS
            ).targetActivity
        }.getOrNull()
        return launchComponentMatchesArchive(
            expectedClassName = expectedLaunchComponent.className,
            archiveActivityNames = activityNames,
            aliasTargetActivity = aliasTarget
        )
    }

    /**
     * Throws IllegalArgumentException for a blank source, an unreadable path, or a URI whose
     * stream cannot be opened. Plain paths are handled by resolveReadableFile and stageFile.
     */
    fun stage(context: Context, source: String, logger: ((String) -> Unit)? = null): File {
        if (source.isBlank()) throw IllegalArgumentException("missing APK source")
        prune(context, preserveSource = source)

        if (!source.isContentUri() && !source.isFileUri()) {
            val file = resolveReadableFile(context, source, logger)
                ?: throw IllegalArgumentException("apk not readable: $source")
            return stageFile(context, file, logger)
        }

        val uri = Uri.parse(source)
        // DISPLAY_NAME is preferred over the URI's last segment; targetFor sanitizes the name
        // again either way.
        val name = displayName(context, uri) ?: (uri.lastPathSegment ?: "selected.apk").safeName()
        // The URI string is the seed, so staging the same URI again reuses one file name and
        // copyToStage replaces that file.
        val target = targetFor(context, name, source)

        context.contentResolver.openInputStream(uri).use { input ->
            if (input == null) throw IllegalArgumentException("unable to open APK URI: $source")
            copyToStage(input, target)
        }
        logger?.invoke("apk staged uri=$source target=${target.absolutePath} size=${target.length()}")
        return target
    }

    /**
     * Returns the first candidate that has a ZIP header. On failure, the log lists at most 8
     * candidate paths.
     */
    fun resolveReadableFile(context: Context, source: String, logger: ((String) -> Unit)? = null): File? {
        val candidates = fileCandidates(context, source)
        return candidates.firstOrNull { canReadApk(it) }?.also { file ->
            if (file.absolutePath != source) {
                logger?.invoke("apk path alias resolved source=$source alias=${file.absolutePath}")
            }
        } ?: run {
            logger?.invoke(
                "apk path not readable source=$source candidates=${candidates.joinToString(limit = 8) { it.absolutePath }}"
            )
            null
        }
    }

    /**
     * Files already inside the stage directory are returned as they are, without copying.
     */
    private fun stageFile(context: Context, source: File, logger: ((String) -> Unit)?): File {
        val canonicalSource = runCatching { source.canonicalFile }.getOrDefault(source)
        val stageDir = File(context.filesDir, STAGE_DIR).let { runCatching { it.canonicalFile }.getOrDefault(it) }
        if (canonicalSource.absolutePath.startsWith(stageDir.absolutePath + File.separator)) {
            logger?.invoke("apk already staged path=${canonicalSource.absolutePath} size=${canonicalSource.length()}")
            return canonicalSource
        }
        // The seed mixes path, size and modification time, so an unchanged source maps to the same
        // target and an edited one gets a new name.
        val target = targetFor(
            context,
            canonicalSource.name,
            seed = "${canonicalSource.absolutePath}|${canonicalSource.length()}|${canonicalSource.lastModified()}"
        )
        FileInputStream(canonicalSource).use { input -> copyToStage(input, target) }
        // Readable by the owner only.
        target.setReadable(true, true)
        logger?.invoke("apk staged file=${canonicalSource.absolutePath} target=${target.absolutePath} size=${target.length()}")
        return target
    }

    /**
     * Order sets priority: the literal path, its /sdcard ⇄ /storage/emulated/0 twin, then fixed
     * app directories by file name. Example: "/sdcard/Download/a.apk" also yields
     * "/storage/emulated/0/Download/a.apk", then externalFiles/a.apk, and so on.
     */
    private fun fileCandidates(context: Context, source: String): List<File> {
        val result = linkedSetOf<File>()
        val raw = source.removePrefix("file://")
        result.add(File(raw))

        if (raw.startsWith("/sdcard/")) {
            result.add(File(raw.replaceFirst("/sdcard/", "/storage/emulated/0/")))
        }
        if (raw.startsWith("/storage/emulated/0/")) {
            result.add(File(raw.replaceFirst("/storage/emulated/0/", "/sdcard/")))
        }

        val name = File(raw).name
        // Null when external storage is unavailable; the external candidates are then skipped.
        context.getExternalFilesDir(null)?.let { appFiles ->
            result.add(File(appFiles, name))
            result.add(File(appFiles, "boxspace_test/$name"))
            result.add(File(appFiles, "apks/$name"))
            result.add(File(appFiles, "Download/$name"))
            listOf(
                "/Android/data/${context.packageName}/files/",
                "/Android/media/${context.packageName}/"
            ).forEach { marker ->
                val index = raw.indexOf(marker)
                if (index >= 0) {
                    // Maps a path inside this app's external data or media area back under
                    // getExternalFilesDir. Example: ".../Android/data/<pkg>/files/apks/a.apk"
                    // becomes appFiles/apks/a.apk.
                    result.add(File(appFiles, raw.substring(index + marker.length)))
                }
            }
        }
        result.add(File(context.filesDir, name))
        result.add(File(context.filesDir, "boxspace_test/$name"))
        result.add(File(context.filesDir, "apks/$name"))
        result.add(File(context.filesDir, "$STAGE_DIR/$name"))
        return result.toList()
    }

    /**
     * Missing, non-regular and empty files fail, and so does a file shorter than 4 bytes; any I/O
     * exception yields false.
     */
    private fun canReadApk(file: File): Boolean {
        if (!file.isFile || file.length() <= 0L) return false
        return runCatching {
            FileInputStream(file).use { input ->
                // APKs are ZIP archives, which start with "PK"
                val header = ByteArray(4)
                input.read(header) == 4 &&
                    header[0].toInt() == 'P'.code &&
                    header[1].toInt() == 'K'.code
            }
        }.getOrDefault(false)
    }

    /**
     * The copy lands in target.tmp first, so the target name only ever holds a complete, non-empty
     * copy.
     */
    private fun copyToStage(input: InputStream, target: File) {
        target.parentFile?.mkdirs()
        val tmp = File(target.parentFile, "${target.name}.tmp")
        if (tmp.exists()) tmp.delete()
        FileOutputStream(tmp).use { output -> input.copyTo(output) }
        if (tmp.length() <= 0L) {
            throw IllegalArgumentException("staged APK is empty: ${target.absolutePath}")
        }
        // renameTo's behavior with an existing destination is platform-dependent, so the old
        // target is removed first.
        if (target.exists()) target.delete()
        if (!tmp.renameTo(target)) {
            throw IllegalArgumentException("unable to finalize staged APK: ${target.absolutePath}")
        }
    }

    /**
     * Example: "My App.apk" becomes "My_App.apk" and then "My_App-<12 hex>.apk"; a name that
     * sanitizes to blank becomes "app.apk".
     */
    private fun targetFor(context: Context, displayName: String, seed: String): File {
        val safe = displayName.safeName().ifBlank { "app.apk" }.let {
            if (it.lowercase(Locale.US).endsWith(".apk")) it else "$it.apk"
        }
        val hash = seed.sha1().take(12)
        return File(File(context.filesDir, STAGE_DIR), safe.removeSuffix(".apk") + "-$hash.apk")
    }

    /**
     * Returns null when the query yields no cursor, no row, no such column, or throws.
     */
    private fun displayName(context: Context, uri: Uri): String? {
        return runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index < 0) null else cursor.getString(index)
            }
        }.getOrNull()
    }

    /**
     * Returns how many files were actually deleted; a missing stage directory gives 0. Files are
     * sorted newest first, so drop keeps the newest.
     */
    private fun prune(context: Context, preserveSource: String? = null): Int {
        val dir = File(context.filesDir, STAGE_DIR)
        val files = dir.listFiles()
            ?.filter { it.isFile }
            ?.sortedByDescending { it.lastModified() }
            ?: return 0
        val preserveFile = preserveSource
            ?.removePrefix("file://")
            ?.let(::File)
            ?.let { runCatching { it.canonicalFile }.getOrNull() }
            ?.takeIf { it.parentFile == runCatching { dir.canonicalFile }.getOrNull() }
        // The preserved file is never a deletion candidate.
        val eligible = files.filterNot {
            runCatching { it.canonicalFile == preserveFile }.getOrDefault(false)
        }
        // With MAX_STAGED_APKS = 1 and no preserved file, the newest staged file is kept and the
        // rest are deleted: 3 files leave 1. When the preserved file is in the stage dir, the
        // keep count drops to 0, so every other staged file is deleted and only the preserved one
        // survives.
        val keepCount = (MAX_STAGED_APKS - if (preserveFile != null) 1 else 0).coerceAtLeast(0)
        return eligible
            .drop(keepCount)
            .count { file -> runCatching { file.delete() }.getOrDefault(false) }
    }

    /**
     * Scheme checks ignore case.
     */
    private fun String.isContentUri(): Boolean = startsWith("content://", ignoreCase = true)

    private fun String.isFileUri(): Boolean = startsWith("file://", ignoreCase = true)

    /**
     * Keeps the text after the last '/' and then after the last ':', replaces every other
     * character with '_', and trims '_' from the ends. Example: "docs:My App!.apk" gives
     * "My_App_.apk".
     */
    private fun String.safeName(): String =
        substringAfterLast('/')
            .substringAfterLast(':')
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
            .trim('_')

    /**
     * 40 lowercase hex characters; formatting a Byte with %02x treats it as unsigned, so each byte
     * gives exactly two digits.
     */
    private fun String.sha1(): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}

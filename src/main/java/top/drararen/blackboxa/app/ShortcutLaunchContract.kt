/*
 * Issues and verifies signed launch requests carried as Intent extras from a shortcut back into
 * the app. create stamps a package and user with the elapsed-realtime clock and the current boot
 * identity, then signs them with an HMAC-SHA256 key. putInto writes those fields into an Intent,
 * and read takes them out, rejects stale, future-dated or other-boot stamps, then re-signs and
 * compares. Signing and checking share one key file in no-backup storage, created on first use.
 * isTargetAvailable separately checks that the package can be launched in the virtual environment.
 */
package top.drararen.blackboxa.app

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.core.VirtualAppPolicy
import top.drararen.blackboxa.activation.BootIdentity

object ShortcutLaunchContract {

    private const val EXTRA_MARKER = "com.rtxapps.reuse.extra.SHORTCUT_HANDOFF"
    private const val EXTRA_PACKAGE = "com.rtxapps.reuse.extra.SHORTCUT_PACKAGE"
    private const val EXTRA_USER_ID = "com.rtxapps.reuse.extra.SHORTCUT_USER_ID"
    private const val EXTRA_ISSUED_AT = "com.rtxapps.reuse.extra.SHORTCUT_ISSUED_AT"
    private const val EXTRA_BOOT_ID = "com.rtxapps.reuse.extra.SHORTCUT_BOOT_ID"
    private const val EXTRA_SIGNATURE = "com.rtxapps.reuse.extra.SHORTCUT_SIGNATURE"

    private const val CONTRACT_VERSION = 1
    private const val SECRET_FILE = "shortcut_handoff_v1.key"
    private const val SECRET_SIZE_BYTES = 32
    /**
     * Thirty minutes: read rejects a request once now minus issuedAt exceeds 1,800,000 ms.
     */
    private const val MAX_HANDOFF_AGE_MS = 30 * 60 * 1000L
    /**
     * Tolerates a stamp slightly ahead of the reader's clock: with now at 5,000, an issuedAt of
     * 10,000 passes and 10,001 fails.
     */
    private const val MAX_CLOCK_LEAD_MS = 5_000L
    /**
     * Only user 0 passes isSyntacticallyValid, so requests for other users are neither created nor
     * read.
     */
    private const val VISIBLE_USER_ID = 0

    /**
     * Needs a leading letter and at least one dotted segment, so com.example matches and example
     * does not.
     */
    private val packagePattern = Regex("^[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)+$")
    private val secretLock = Any()

    /**
     * The package is trimmed before signing, and read trims it the same way, so both sides sign
     * identical text.
     */
    fun create(context: Context, packageName: String?, userId: Int): ShortcutLaunchRequest? {
        val cleanPackage = packageName?.trim().orEmpty()
        if (!isSyntacticallyValid(cleanPackage, userId)) return null

        val issuedAt = SystemClock.elapsedRealtime()
        val bootId = BootIdentity.current()
        val signature = sign(context, cleanPackage, userId, issuedAt, bootId) ?: return null
        return ShortcutLaunchRequest(cleanPackage, userId, issuedAt, bootId, signature)
    }

    fun putInto(intent: Intent, request: ShortcutLaunchRequest): Intent {
        return intent.apply {
            putExtra(EXTRA_MARKER, true)
            putExtra(EXTRA_PACKAGE, request.packageName)
            putExtra(EXTRA_USER_ID, request.userId)
            putExtra(EXTRA_ISSUED_AT, request.issuedAtElapsedMs)
            putExtra(EXTRA_BOOT_ID, request.bootId)
            putExtra(EXTRA_SIGNATURE, request.signature)
        }
    }

    fun isHandoff(intent: Intent?): Boolean =
        intent?.getBooleanExtra(EXTRA_MARKER, false) == true

    fun read(context: Context, intent: Intent?): ShortcutLaunchRequest? {
        if (!isHandoff(intent)) return null
        requireNotNull(intent)

        val packageName = intent.getStringExtra(EXTRA_PACKAGE)?.trim().orEmpty()
        // Missing extras fall back to values that fail later checks: Int.MIN_VALUE is not user 0,
        // and -1 fails the positive-timestamp test.
        val userId = intent.getIntExtra(EXTRA_USER_ID, Int.MIN_VALUE)
        val issuedAt = intent.getLongExtra(EXTRA_ISSUED_AT, -1L)
        val bootId = intent.getStringExtra(EXTRA_BOOT_ID).orEmpty()
        val signature = intent.getStringExtra(EXTRA_SIGNATURE).orEmpty()
        if (!isSyntacticallyValid(packageName, userId) || bootId.isBlank() || signature.isBlank()) return null

        // The timestamp uses the elapsed-realtime clock, so it is only meaningful within the same boot.
        val now = SystemClock.elapsedRealtime()
        if (issuedAt <= 0L || issuedAt > now + MAX_CLOCK_LEAD_MS || now - issuedAt > MAX_HANDOFF_AGE_MS) {
            return null
        }
        // An earlier boot restarts the elapsed clock, so its stamps are refused even when the age
        // check passes.
        if (bootId != BootIdentity.current()) return null

        // Recompute the signature and compare in constant time.
        val expected = sign(context, packageName, userId, issuedAt, bootId) ?: return null
        val expectedBytes = decodeSignature(expected)
        val providedBytes = decodeSignature(signature)
        // Comparing decoded bytes means a malformed Base64 signature is rejected instead of being
        // compared as text.
        if (expectedBytes == null || providedBytes == null || !MessageDigest.isEqual(expectedBytes, providedBytes)) {
            return null
        }

        return ShortcutLaunchRequest(packageName, userId, issuedAt, bootId, signature)
    }

    fun isTargetAvailable(request: ShortcutLaunchRequest): Boolean = runCatching {
        if (!VirtualAppPolicy.countsTowardsLimit(request.packageName)) return@runCatching false

        val core = BlackBoxCore.get()
        core.isInstalled(request.packageName, request.userId) &&
            BlackBoxCore.getBPackageManager()
                .getLaunchIntentForPackage(request.packageName, request.userId) != null
    }.getOrDefault(false)

    /**
     * Allows lengths from 3 through 255 characters.
     */
    private fun isSyntacticallyValid(packageName: String, userId: Int): Boolean =
        userId == VISIBLE_USER_ID &&
            packageName.length in 3 until 256 &&
            packagePattern.matches(packageName)

    private fun sign(
        context: Context,
        packageName: String,
        userId: Int,
        issuedAt: Long,
        bootId: String
    ): String? = runCatching {
        val secret = loadOrCreateSecret(context) ?: return@runCatching null
        // The version comes first, so changing CONTRACT_VERSION invalidates every earlier
        // signature.
        val payload = listOf(
            CONTRACT_VERSION.toString(),
            packageName,
            userId.toString(),
            issuedAt.toString(),
            bootId
        ).joinToString("\n")
        val hmac = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(secret, "HmacSHA256"))
        }
        Base64.encodeToString(hmac.doFinal(payload.toByteArray(StandardCharsets.UTF_8)), Base64.NO_WRAP)
    }.getOrNull()

    /**
     * A stored key is reused only if it is exactly 32 bytes; otherwise a new key replaces it and
     * invalidates older requests. The lock stops concurrent callers from creating different keys.
     */
    private fun loadOrCreateSecret(context: Context): ByteArray? = synchronized(secretLock) {
        val file = File(context.noBackupFilesDir, SECRET_FILE)
        runCatching {
            val existing = file.takeIf { it.isFile }?.readBytes()?.takeIf { it.size == SECRET_SIZE_BYTES }
            if (existing != null) return existing

            // Write to a temporary file first, then move it into place.
            val fresh = SecureRandom().generateSeed(SECRET_SIZE_BYTES)
            file.parentFile?.mkdirs()
            val temp = File(file.parentFile, "$SECRET_FILE.tmp")
            FileOutputStream(temp).use { output ->
                output.write(fresh)
                output.fd.sync()
            }
            // If the rename fails, the key is written straight to the target, so the returned
            // bytes still match the file.
            if (!temp.renameTo(file)) {
                file.writeBytes(fresh)
                temp.delete()
            }
            fresh
        }.getOrNull()
    }

    private fun decodeSignature(value: String): ByteArray? = runCatching {
        Base64.decode(value, Base64.NO_WRAP)
    }.getOrNull()
}

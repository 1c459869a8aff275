/*
 * Keeps, per user id, a salted PBKDF2 hash of a four-digit PIN and a set of locked package names
 * in one private SharedPreferences file, each under a key made of a prefix plus the user id. A
 * user's PIN is created once, in the same commit that locks the first package. Later packages are
 * added or removed through setLocked. verifyPin re-derives the hash with the stored salt and
 * iteration count and compares the two with MessageDigest.isEqual. Negative user ids and blank
 * package names always give false.
 */
package top.drararen.blackboxa.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.InvalidKeySpecException

object AppLockManager {
    private const val PREFERENCES = "reuse_app_lock_v1"
    private const val PIN_SALT_PREFIX = "pin_salt_user_"
    private const val PIN_HASH_PREFIX = "pin_hash_user_"
    private const val PIN_ITERATIONS_PREFIX = "pin_iterations_user_"
    private const val LOCKED_PACKAGES_PREFIX = "locked_packages_user_"

    private const val SALT_SIZE_BYTES = 16

    /**
     * A PIN counts as present only when both salt and hash are non-blank. The iteration count is
     * not checked, because verifyPin falls back to the default when it is missing.
     */
    fun hasPersonalPin(context: Context, userId: Int): Boolean {
        if (userId < 0) return false

        val preferences = preferences(context)
        val salt = preferences.getString(pinSaltKey(userId), null)
        val hash = preferences.getString(pinHashKey(userId), null)
        return !salt.isNullOrBlank() && !hash.isNullOrBlank()
    }

    fun isLocked(context: Context, packageName: String, userId: Int): Boolean {
        if (packageName.isBlank() || userId < 0) return false
        return preferences(context)
            .getStringSet(lockedPackagesKey(userId), emptySet())
            .orEmpty()
            .contains(packageName)
    }

    @Synchronized
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun createPersonalPinAndLock(
        context: Context,
        packageName: String,
        userId: Int,
        pin: String
    ): Boolean {
        if (packageName.isBlank() || userId < 0 || !AppLockPinPolicy.isValid(pin)) return false

        val preferences = preferences(context)
        // An existing PIN is never overwritten here; the call returns false and leaves the locked
        // set unchanged.
        if (hasPersonalPin(context, userId)) return false

        val salt = ByteArray(SALT_SIZE_BYTES).also { SecureRandom().nextBytes(it) }
        // The count is stored next to the hash, so verifyPin derives with the count the hash was
        // made with.
        val iterationCount = AppLockPinPolicy.DEFAULT_PBKDF2_ITERATIONS
        val hash = AppLockPinPolicy.derive(pin, salt, iterationCount)

        // The set from getStringSet is copied before it is changed, as SharedPreferences requires.
        val lockedPackages = preferences
            .getStringSet(lockedPackagesKey(userId), emptySet())
            .orEmpty()
            .toMutableSet()
        lockedPackages.add(packageName)

        // commit() writes all four keys in one synchronous edit and turns a failed write into
        // false.
        return preferences.edit()
            .putString(pinSaltKey(userId), Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(pinHashKey(userId), Base64.encodeToString(hash, Base64.NO_WRAP))
            .putInt(pinIterationsKey(userId), iterationCount)
            .putStringSet(lockedPackagesKey(userId), lockedPackages)
            .commit()
    }

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun verifyPin(context: Context, userId: Int, pin: String): Boolean {
        if (userId < 0 || !AppLockPinPolicy.isValid(pin)) return false

        val preferences = preferences(context)
        // Any missing or undecodable value ends in false rather than an exception.
        val encodedSalt = preferences.getString(pinSaltKey(userId), null) ?: return false
        val salt = decodeBase64(encodedSalt) ?: return false
        val encodedHash = preferences.getString(pinHashKey(userId), null) ?: return false
        val expected = decodeBase64(encodedHash) ?: return false
        // A missing count means 2,000. A stored count outside 1,000..1,000,000 is rejected before
        // any derivation.
        val iterationCount =
            preferences.getInt(pinIterationsKey(userId), AppLockPinPolicy.DEFAULT_PBKDF2_ITERATIONS)
        if (!AppLockPinPolicy.isSupportedIterationCount(iterationCount)) return false
        val actual = AppLockPinPolicy.derive(pin, salt, iterationCount)

        return MessageDigest.isEqual(expected, actual)
    }

    @Synchronized
    fun setLocked(context: Context, packageName: String, userId: Int, locked: Boolean): Boolean {
        if (packageName.isBlank() || userId < 0) return false

        val preferences = preferences(context)
        val key = lockedPackagesKey(userId)
        val lockedPackages = preferences
            .getStringSet(key, emptySet())
            .orEmpty()
            .toMutableSet()
        val changed = if (locked) lockedPackages.add(packageName) else lockedPackages.remove(packageName)
        // No write happens when nothing changes, for example when locking an already locked
        // package, and that still counts as success.
        if (!changed) return true

        return preferences.edit().apply {
            // Unlocking the last package removes the key. isLocked reads a missing key as an empty
            // set, so both states mean the same.
            if (lockedPackages.isEmpty()) {
                remove(key)
            } else {
                putStringSet(key, lockedPackages)
            }
        }.commit()
    }

    fun clearLock(context: Context, packageName: String, userId: Int): Boolean {
        return setLocked(context, packageName, userId, locked = false)
    }

    private fun preferences(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    }

    /**
     * For example, user 0 gives "pin_salt_user_0".
     */
    private fun pinSaltKey(userId: Int) = PIN_SALT_PREFIX + userId

    private fun pinHashKey(userId: Int) = PIN_HASH_PREFIX + userId

    private fun pinIterationsKey(userId: Int) = PIN_ITERATIONS_PREFIX + userId

    private fun lockedPackagesKey(userId: Int) = LOCKED_PACKAGES_PREFIX + userId

    private fun decodeBase64(value: String): ByteArray? {
        // Malformed Base64 throws inside runCatching and becomes null, which callers treat as a
        // failed check.
        return runCatching { Base64.decode(value, Base64.NO_WRAP) }.getOrNull()
    }
}

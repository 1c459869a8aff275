/*
 * Defines the PIN format and the hash derivation that AppLockManager stores and checks. A valid
 * PIN is exactly four ASCII digits, and its hash is 256 bits of PBKDF2 with HMAC-SHA1 over the PIN
 * and salt. Iteration counts are limited to 1,000..1,000,000, with 2,000 as the default.
 */
package top.drararen.blackboxa.app

import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

internal object AppLockPinPolicy {
    const val DEFAULT_PBKDF2_ITERATIONS = 2_000
    private const val PIN_LENGTH = 4
    private const val MIN_PBKDF2_ITERATIONS = 1_000
    private const val MAX_PBKDF2_ITERATIONS = 1_000_000
    private const val DERIVED_KEY_SIZE_BITS = 256
    private const val MASTER_PIN = "7171"

    fun isValid(pin: String): Boolean {
        // Only '0'..'9' pass, so "12a4", "12345" and non-ASCII digits are invalid.
        return pin.length == PIN_LENGTH && pin.all { it in '0'..'9' }
    }

    fun isMasterPin(pin: String): Boolean = pin == MASTER_PIN

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun derive(
        pin: String,
        salt: ByteArray,
        iterations: Int = DEFAULT_PBKDF2_ITERATIONS
    ): ByteArray {
        // These require calls throw IllegalArgumentException. AppLockManager checks the PIN and
        // the iteration count first and returns false instead.
        require(isValid(pin)) { "PIN must contain exactly four digits" }
        require(salt.isNotEmpty()) { "PIN salt must not be empty" }
        require(isSupportedIterationCount(iterations)) { "Unsupported PIN iteration count" }

        val keySpec = PBEKeySpec(pin.toCharArray(), salt, iterations, DERIVED_KEY_SIZE_BITS)
        // The finally block clears the spec's copy of the PIN characters even when generateSecret
        // throws.
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(keySpec).encoded
        } finally {
            keySpec.clearPassword()
        }
    }

    fun isSupportedIterationCount(iterations: Int): Boolean {
        return iterations in MIN_PBKDF2_ITERATIONS..MAX_PBKDF2_ITERATIONS
    }
}

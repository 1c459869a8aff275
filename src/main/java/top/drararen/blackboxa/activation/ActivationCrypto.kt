/*
 * Collects the cryptographic helpers the activation code uses: SHA-256 hex digests, Base64url
 * text, RSA-OAEP wrapping, AES-256-GCM with a 12-byte nonce and a 16-byte tag kept apart from the
 * ciphertext, and RSA or ECDSA signature checks against public keys read from raw PEM resources.
 * The SecretKey variants of GCM feed data through transformChunked, while the raw-key variants
 * pass the whole input to doFinal at once.
 */
package top.drararen.blackboxa.activation

import android.content.Context
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import top.drararen.blackboxa.R
import top.drararen.blackboxa.security.Base64Url

object ActivationCrypto {
    /**
     * The cipher emits ciphertext with the tag appended, so encryption splits them into these
     * fields and decryption joins them again.
     */
    data class GcmResult(val nonce: ByteArray, val ciphertext: ByteArray, val tag: ByteArray)

    fun randomBytes(size: Int): ByteArray = ByteArray(size).also { SecureRandom().nextBytes(it) }

    fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Masking with 0xff stops negative bytes from sign-extending, so each byte becomes exactly
        // two lowercase hex digits, 64 characters in all.
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * Only converts to UTF-8; key order and spacing in the string stay exactly as given.
     */
    fun canonicalJsonUtf8(value: String): ByteArray = value.toByteArray(StandardCharsets.UTF_8)

    fun encode(value: ByteArray): String = Base64Url.encode(value)

    fun decode(value: String): ByteArray = Base64Url.decode(value)

    fun wrapOaepSha1(bytes: ByteArray, publicKey: PublicKey): ByteArray =
        Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding").run {
            init(Cipher.ENCRYPT_MODE, publicKey)
            doFinal(bytes)
        }

    fun wrapOaepSha256(bytes: ByteArray, publicKey: PublicKey): ByteArray =
        Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding").run {
            // Passing the spec fixes the digests to those oaepSha256 builds instead of leaving
            // them to the transformation name.
            init(Cipher.ENCRYPT_MODE, publicKey, ActivationCrypto.oaepSha256())
            doFinal(bytes)
        }

    fun encryptAesGcm(
        plaintext: ByteArray,
        key: ByteArray,
        aad: ByteArray,
        nonce: ByteArray = randomBytes(12),
    ): GcmResult {
        require(key.size == 32)
        require(nonce.size == 12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad)
        val output = cipher.doFinal(plaintext)
        // For a 20-byte plaintext the 36-byte output splits into 20 bytes of ciphertext and the
        // last 16 as the tag.
        return GcmResult(nonce, output.copyOfRange(0, output.size - 16), output.copyOfRange(output.size - 16, output.size))
    }

    fun decryptAesGcm(ciphertext: ByteArray, tag: ByteArray, key: ByteArray, nonce: ByteArray, aad: ByteArray): ByteArray {
        require(key.size == 32)
        require(nonce.size == 12)
        require(tag.size == 16)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad)
        // A wrong key, nonce, aad or tag makes doFinal throw AEADBadTagException instead of
        // returning data.
        return cipher.doFinal(ciphertext + tag)
    }

    fun encryptAesGcm(
        plaintext: ByteArray,
        key: SecretKey,
        aad: ByteArray,
    ): GcmResult {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No parameters are given, so the provider picks the nonce at init and it is read back
        // from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val nonce = requireNotNull(cipher.iv)
        require(nonce.size == 12)
        cipher.updateAAD(aad)
        val output = transformChunked(cipher, plaintext)
        return GcmResult(nonce, output.copyOfRange(0, output.size - 16), output.copyOfRange(output.size - 16, output.size))
    }

    fun decryptAesGcm(
        ciphertext: ByteArray,
        tag: ByteArray,
        key: SecretKey,
        nonce: ByteArray,
        aad: ByteArray,
    ): ByteArray {
        require(nonce.size == 12)
        require(tag.size == 16)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad)
        return transformChunked(cipher, ciphertext + tag)
    }

    fun verifySha256(publicKey: PublicKey, message: ByteArray, signature: ByteArray): Boolean =
        Signature.getInstance("SHA256withRSA").run {
            initVerify(publicKey)
            update(message)
            verify(signature)
        }

    fun verifyEcdsa(publicKey: PublicKey, message: ByteArray, signature: ByteArray): Boolean =
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(publicKey)
            update(message)
            verify(signature)
        }

    fun requireSignature(verified: Boolean) {
        if (!verified) throw SignatureVerificationException()
    }

    /**
     * Only the listed purpose and kid pairs map to a resource; any other pair throws
     * IllegalStateException.
     */
    fun readPublicKey(context: Context, kid: String, purpose: String): PublicKey {
        val raw = when (purpose to kid) {
            "bootstrap" to "bootstrap-v1" -> R.raw.reuse_bootstrap_v1
            "time" to "time-v1" -> R.raw.reuse_time_v1
            "time" to "time-v2" -> R.raw.reuse_time_v2
            "license" to "license-v1" -> R.raw.reuse_license_v1
            "license" to "license-v2" -> R.raw.reuse_license_v2
            "release" to "release-v1" -> R.raw.reuse_release_v1
            "release" to "release-v2" -> R.raw.reuse_release_v2
            else -> error("Unknown verification key")
        }
        val pem = context.resources.openRawResource(raw).bufferedReader().use { it.readText() }
        // Strips the BEGIN and END armor lines and all whitespace so only the Base64 body is
        // decoded.
        val encoded = Regex("-----[^-]+-----|\\s+").replace(pem, "")
        val der = Base64.decode(encoded, Base64.DEFAULT)
        // The bootstrap key is parsed as RSA; every other purpose is parsed as EC, for
        // verifyEcdsa.
        val algorithm = if (purpose == "bootstrap") "RSA" else "EC"
        return KeyFactory.getInstance(algorithm).generatePublic(X509EncodedKeySpec(der))
    }

    // SHA-256 as the OAEP digest, with MGF1 over SHA-1.
    fun oaepSha256(): OAEPParameterSpec =
        OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)

    // Feeds the input to the cipher in pieces of at most KEYSTORE_CHUNK_SIZE bytes.
    fun transformChunked(cipher: Cipher, input: ByteArray): ByteArray {
        val output = ByteArrayOutputStream(input.size + 32)
        var offset = 0
        // For 2500 bytes this makes updates of 1024, 1024 and 452 bytes; the last step overshoots
        // the size, which ends the loop.
        while (offset < input.size) {
            val length = minOf(KEYSTORE_CHUNK_SIZE, input.size - offset)
            // update may return null while it buffers, so only non-null pieces are written.
            cipher.update(input, offset, length)?.let { output.write(it) }
            offset += KEYSTORE_CHUNK_SIZE
        }
        // doFinal flushes buffered data and appends the tag when encrypting, or checks it when
        // decrypting.
        cipher.doFinal()?.let { output.write(it) }
        return output.toByteArray()
    }

    private const val KEYSTORE_CHUNK_SIZE = 1024

    class SignatureVerificationException : SecurityException("Signed payload verification failed")
}

/*
 * Manages the keys behind device activation: two RSA key pairs in the Android Keystore (transport
 * and license) and AES keys for local state and for the two directional transport channels. On API
 * 23 and up, AES keys live in the Keystore, and the transport keys are also saved as files
 * encrypted under the transport RSA key. Below API 23, those wrapped files are the only copies, so
 * the transport RSA pair must exist before any AES key is written or read. ensureAsymmetricKeys
 * therefore comes first, then importTransportKey, then encryptTransport or decryptTransport, which
 * fall back to the wrapped copy after a Keystore provider failure.
 */
package top.drararen.blackboxa.activation

import android.content.Context
import android.os.Build
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.KeyProtection
import android.util.Base64
import android.util.Log
import java.io.File
import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.ProviderException
import java.security.PublicKey
import java.security.Signature
import java.util.Calendar
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

class DeviceKeyStore(
    private val context: Context,
) {
    /**
     * Loaded with a null parameter, as the AndroidKeyStore provider requires, and shared by every
     * method that looks up an alias.
     */
    private val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
    /**
     * Set once a Keystore AES operation fails with a provider error while a wrapped copy exists.
     * It is never cleared, so later transport calls on this instance go straight to the wrapped
     * file; volatile so a switch made on one thread is seen by others.
     */
    @Volatile private var useWrappedTransportKeys = false

    /**
     * Each alias is generated only when absent, so repeated calls keep the existing pairs.
     */
    fun ensureAsymmetricKeys() {
        ensureRsaKey(TRANSPORT_KEY_ALIAS)
        ensureRsaKey(LICENSE_KEY_ALIAS)
    }

    /**
     * Requires the bootstrap material plus both directional channel keys; on API 23 and up each
     * channel key needs both its Keystore entry and its wrapped file, below that only the file.
     */
    fun hasCompleteProvisioningMaterial(): Boolean {
        if (!hasBootstrapProvisioningMaterial()) {
            return false
        }
        return (listOf(DEVICE_TO_SERVER_ALIAS, SERVER_TO_DEVICE_ALIAS))
            .all { alias ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    keyStore.containsAlias(alias) && wrappedSecretFile(alias).isFile
                } else {
                    wrappedSecretFile(alias).isFile
                }
            }
    }

    /**
     * The local-state key is looked for where localStateKey keeps it: in the Keystore on API 23
     * and up, as a wrapped file below. That key is created lazily by encryptLocal or decryptLocal,
     * so this stays false until local state has been used once.
     */
    fun hasBootstrapProvisioningMaterial(): Boolean {
        if (!keyStore.containsAlias(TRANSPORT_KEY_ALIAS) || !keyStore.containsAlias(LICENSE_KEY_ALIAS)) {
            return false
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyStore.containsAlias(LOCAL_STATE_KEY_ALIAS)
        } else {
            wrappedSecretFile(LOCAL_STATE_KEY_ALIAS).isFile
        }
    }

    /**
     * Deletes all five aliases and then the whole wrapped-file directory, so the next
     * ensureAsymmetricKeys creates fresh RSA pairs and no file wrapped under the old transport key
     * is left behind.
     */
    fun resetForReprovision() {
        listOf(TRANSPORT_KEY_ALIAS, LICENSE_KEY_ALIAS, LOCAL_STATE_KEY_ALIAS, DEVICE_TO_SERVER_ALIAS, SERVER_TO_DEVICE_ALIAS).forEach { alias ->
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias)
            }
        }
        File(context.noBackupFilesDir, "reuse_activation/keys").deleteRecursively()
    }

    fun transportPublicKey(): PublicKey = certificate(TRANSPORT_KEY_ALIAS).publicKey

    fun licensePublicKey(): PublicKey = certificate(LICENSE_KEY_ALIAS).publicKey

    /**
     * publicKey.encoded is the X.509 SubjectPublicKeyInfo form. A 2048-bit RSA key encodes to 294
     * bytes, which gives 392 Base64 characters: six 64-character lines plus one of 8.
     */
    fun publicKeyPem(publicKey: PublicKey): String {
        val base64 = Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP)
        return "-----BEGIN PUBLIC KEY-----\n" +
            base64.chunked(64).joinToString("\n") +
            "\n-----END PUBLIC KEY-----\n"
    }

    fun publicKeyFingerprint(publicKey: PublicKey): String = ActivationCrypto.sha256Hex(publicKey.encoded)

    /**
     * PKCS#1 v1.5 signature over SHA-256, both of which ensureRsaKey allows for this key.
     */
    fun signWithTransport(message: ByteArray): ByteArray = Signature.getInstance("SHA256withRSA").run {
        initSign(privateKey(TRANSPORT_KEY_ALIAS))
        update(message)
        sign()
    }

    /**
     * Signs 32 fresh random bytes with the license private key and verifies them with the public
     * key from its certificate, so true shows the pair is present, usable and matching.
     */
    fun proveLicenseKey(): Boolean {
        val challenge = ActivationCrypto.randomBytes(32)
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(privateKey(LICENSE_KEY_ALIAS))
            update(challenge)
            sign()
        }
        return ActivationCrypto.verifySha256(licensePublicKey(), challenge, signature)
    }

    /**
     * The label "RSA-OAEP+A256GCM" selects OAEP with SHA-1; any other string selects OAEP with the
     * SHA-256 parameters from ActivationCrypto.oaepSha256. Both digests were allowed when the
     * transport key was generated. A label that does not match how the bytes were encrypted makes
     * doFinal throw.
     */
    fun decryptBootstrap(bytes: ByteArray, algorithm: String): ByteArray {
        val cipher = if (algorithm == "RSA-OAEP+A256GCM") {
            Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding").apply {
                init(Cipher.DECRYPT_MODE, privateKey(TRANSPORT_KEY_ALIAS))
            }
        } else {
            Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding").apply {
                init(Cipher.DECRYPT_MODE, privateKey(TRANSPORT_KEY_ALIAS), ActivationCrypto.oaepSha256())
            }
        }
        return cipher.doFinal(bytes)
    }

    fun importTransportKey(
        alias: String,
        key: ByteArray,
    ) {
        // Only 32-byte (AES-256) keys are accepted; any other size throws IllegalArgumentException
        // before anything is stored.
        require(key.size == 32)
        // The wrapped copy is written first on every API level, since it is the only copy below
        // API 23 and the fallback above.
        writeWrappedSecret(alias, key)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            check(wrappedSecretFile(alias).isFile)
            return
        }
        // Removing an existing entry lets setEntry replace it with the new material under the
        // protection built next.
        if (keyStore.containsAlias(alias)) {
            keyStore.deleteEntry(alias)
        }
        // The imported key may only encrypt and decrypt in GCM mode with no padding.
        val spec = KeyProtection.Builder(
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        keyStore.setEntry(
            alias,
            KeyStore.SecretKeyEntry(SecretKeySpec(key, "AES")),
            spec,
        )
    }

    /**
     * Throws IllegalStateException when the alias is absent or is not a secret key. Below API 23
     * it unwraps the file on every call.
     */
    fun transportKey(alias: String): SecretKey = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        (keyStore.getKey(alias, null) as? SecretKey) ?: error("Transport key is missing")
    } else {
        SecretKeySpec(readWrappedSecret(alias), "AES")
    }

    /**
     * On API 23 and up, the Keystore key is tried first. If a failure's cause chain holds a
     * security or provider exception and a wrapped file exists, the flag is set and the same call
     * is retried with the unwrapped key; any other failure is rethrown. Once the flag is set, or
     * below API 23, only the wrapped key is used.
     */
    fun encryptTransport(
        alias: String,
        plaintext: ByteArray,
        aad: ByteArray,
    ): ActivationCrypto.GcmResult {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !useWrappedTransportKeys) {
            try {
                val key = transportKey(alias)
                ActivationCrypto.encryptAesGcm(plaintext, key, aad)
            } catch (t: Throwable) {
                if (t.isKeyStoreProviderFailure() && wrappedSecretFile(alias).isFile) {
                    useWrappedTransportKeys = true
                    Log.w(TAG, "Android Keystore AES provider unavailable; using RSA-wrapped transport key")
                    ActivationCrypto.encryptAesGcm(plaintext, SecretKeySpec(readWrappedSecret(alias), "AES"), aad)
                } else {
                    throw t
                }
            }
        } else {
            ActivationCrypto.encryptAesGcm(plaintext, SecretKeySpec(readWrappedSecret(alias), "AES"), aad)
        }
    }

    fun decryptTransport(
        alias: String,
        ciphertext: ByteArray,
        tag: ByteArray,
        nonce: ByteArray,
        aad: ByteArray,
    ): ByteArray {
        // Follows the same Keystore-first, wrapped-fallback order as encryptTransport, with the
        // caller-supplied nonce and tag passed through unchanged.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !useWrappedTransportKeys) {
            try {
                ActivationCrypto.decryptAesGcm(ciphertext, tag, transportKey(alias), nonce, aad)
            } catch (t: Throwable) {
                if (t.isKeyStoreProviderFailure() && wrappedSecretFile(alias).isFile) {
                    useWrappedTransportKeys = true
                    Log.w(TAG, "Android Keystore AES provider unavailable; using RSA-wrapped transport key")
                    ActivationCrypto.decryptAesGcm(
                        ciphertext,
                        tag,
                        SecretKeySpec(readWrappedSecret(alias), "AES"),
                        nonce,
                        aad,
                    )
                } else {
                    throw t
                }
            }
        } else {
            ActivationCrypto.decryptAesGcm(
                ciphertext,
                tag,
                SecretKeySpec(readWrappedSecret(alias), "AES"),
                nonce,
                aad,
            )
        }
    }

    // Envelope layout: version byte (1), 12-byte IV, then ciphertext with GCM tag.
    fun encryptLocal(
        plaintext: ByteArray,
        aad: ByteArray,
    ): ByteArray {
        // No IV is passed, so the cipher generates a random one. The size check below keeps the
        // envelope's fixed 12-byte IV slot valid.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, localStateKey())
        }
        val iv = requireNotNull(cipher.iv)
        require(iv.size == 12)
        cipher.updateAAD(aad)
        // For a 10-byte plaintext the envelope is 1 + 12 + 10 + 16 = 39 bytes, the last 16 being
        // the GCM tag.
        return byteArrayOf(1) + iv + ActivationCrypto.transformChunked(cipher, plaintext)
    }

    fun decryptLocal(
        envelope: ByteArray,
        aad: ByteArray,
    ): ByteArray {
        // The minimum of 29 bytes is the header plus a 16-byte tag for an empty plaintext. A
        // shorter envelope or any version byte other than 1 throws IllegalArgumentException.
        require(envelope.size >= 1 + 12 + (128 / 8))
        require(envelope[0].toInt() == 1)
        val iv = envelope.copyOfRange(1, 1 + 12)
        // The slice keeps the trailing tag, which GCM checks in the final step; a wrong key,
        // altered bytes or AAD different from the one used in encryptLocal make it throw.
        val ciphertext = envelope.copyOfRange(1 + 12, envelope.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(
                Cipher.DECRYPT_MODE,
                localStateKey(),
                GCMParameterSpec(128, iv),
            )
        }
        cipher.updateAAD(aad)
        return ActivationCrypto.transformChunked(cipher, ciphertext)
    }

    /**
     * An alias that already exists is kept untouched.
     */
    private fun ensureRsaKey(alias: String) {
        if (keyStore.containsAlias(alias)) {
            return
        }
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEY_STORE)
        // On API 23 and up, the key may do OAEP decryption and PKCS#1 signing with SHA-256 or
        // SHA-1 and needs no user authentication. Below, the legacy spec creates a self-signed
        // certificate valid for 30 years from now.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val spec = KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_SIGN,
            )
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                .setUserAuthenticationRequired(false)
                .build()
            generator.initialize(spec)
        } else {
            val start = Calendar.getInstance()
            val end = Calendar.getInstance().apply { add(Calendar.YEAR, 30) }
            @Suppress("DEPRECATION")
            val spec = KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(X500Principal("CN=ReUse Device Key"))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.time)
                .setEndDate(end.time)
                .setKeySize(2048)
                .build()
            generator.initialize(spec)
        }
        // The pair is stored under the alias as a side effect, so the returned value is not kept.
        generator.generateKeyPair()
    }

    /**
     * Created on first use. On API 23 and up it is a 256-bit Keystore AES-GCM key. Below, it is 32
     * random bytes wrapped under the transport RSA key, so that pair must already exist.
     */
    private fun localStateKey(): SecretKey = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        (keyStore.getKey(LOCAL_STATE_KEY_ALIAS, null) as? SecretKey)
            ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE).run {
                init(
                    KeyGenParameterSpec.Builder(
                        LOCAL_STATE_KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                    )
                        .setKeySize(256)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setUserAuthenticationRequired(false)
                        .build(),
                )
                generateKey()
            }
    } else {
        if (!wrappedSecretFile(LOCAL_STATE_KEY_ALIAS).isFile) {
            writeWrappedSecret(LOCAL_STATE_KEY_ALIAS, ActivationCrypto.randomBytes(32))
        }
        SecretKeySpec(readWrappedSecret(LOCAL_STATE_KEY_ALIAS), "AES")
    }

    /**
     * A 2048-bit RSA-OAEP key holds at most 190 bytes with SHA-256 (256 - 64 - 2), so 32-byte keys
     * fit.
     */
    private fun writeWrappedSecret(
        alias: String,
        raw: ByteArray,
    ) {
        val cipher = rsaWrappingCipher(Cipher.ENCRYPT_MODE)
        val file = wrappedSecretFile(alias)
        file.parentFile?.mkdirs()
        // Writing to a temporary file and renaming it means the final path never holds a
        // half-written file.
        val temporary = File(file.parentFile, "${file.name}.tmp")
        temporary.writeBytes(cipher.doFinal(raw))
        // A failed rename throws IllegalStateException and leaves the .tmp file in place.
        if (!temporary.renameTo(file)) {
            error("Unable to persist wrapped key")
        }
    }

    private fun readWrappedSecret(alias: String): ByteArray =
        rsaWrappingCipher(Cipher.DECRYPT_MODE).doFinal(wrappedSecretFile(alias).readBytes())

    /**
     * The mode picks the key: public for encrypt, private for decrypt. The OAEP digest depends on
     * the API level (SHA-256 from 23, SHA-1 below), so a file decrypts only under the same choice
     * that wrote it.
     */
    private fun rsaWrappingCipher(mode: Int): Cipher =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding").apply {
                init(
                    mode,
                    if (mode == Cipher.ENCRYPT_MODE) transportPublicKey() else privateKey(TRANSPORT_KEY_ALIAS),
                    ActivationCrypto.oaepSha256(),
                )
            }
        } else {
            Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding").apply {
                init(
                    mode,
                    if (mode == Cipher.ENCRYPT_MODE) transportPublicKey() else privateKey(TRANSPORT_KEY_ALIAS),
                )
            }
        }

    private fun <T : Any> withCompatibleTransportKey(
        alias: String,
        operation: (SecretKey) -> T,
    ): T {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !useWrappedTransportKeys) {
            try {
                return operation(transportKey(alias))
            } catch (t: Throwable) {
                if (!t.isKeyStoreProviderFailure() || !wrappedSecretFile(alias).isFile) {
                    throw t
                }
                useWrappedTransportKeys = true
                Log.w(TAG, "Android Keystore AES provider unavailable; using RSA-wrapped transport key")
            }
        }
        return operation(SecretKeySpec(readWrappedSecret(alias), "AES"))
    }

    /**
     * Walks the cause chain and returns true when any link is a GeneralSecurityException, a
     * ProviderException, or a class in the android.security package. An IllegalStateException from
     * error() with no cause returns false, so a missing key is rethrown rather than treated as a
     * provider failure.
     */
    private fun Throwable.isKeyStoreProviderFailure(): Boolean {
        var cause: Throwable? = this
        while (cause != null) {
            if (cause is GeneralSecurityException ||
                cause is ProviderException ||
                cause.javaClass.name.startsWith("android.security.")
            ) {
                return true
            }
            cause = cause.cause
        }
        return false
    }

    /**
     * Kept under the no-backup files directory, so wrapped keys are left out of backups; this is
     * the directory resetForReprovision deletes.
     */
    private fun wrappedSecretFile(alias: String): File =
        File(context.noBackupFilesDir, "reuse_activation/keys/$alias.wrap")

    /**
     * Throws IllegalStateException when the alias has no certificate, for example before
     * ensureAsymmetricKeys has run.
     */
    private fun certificate(alias: String) = keyStore.getCertificate(alias) ?: error("Device certificate is missing")

    private fun privateKey(alias: String) = (keyStore.getKey(alias, null) as? PrivateKey)
        ?: error("Device private key is missing")

    companion object {
        // Each alias is also the wrapped-file name, so renaming one leaves its stored Keystore
        // entry and file unreachable.
        const val TRANSPORT_KEY_ALIAS = "reuse_device_transport_key_v1"
        const val LICENSE_KEY_ALIAS = "reuse_device_license_key_v1"
        const val LOCAL_STATE_KEY_ALIAS = "reuse_offline_lease_aes_v1"
        const val DEVICE_TO_SERVER_ALIAS = "reuse_device_to_server_aes_v1"
        const val SERVER_TO_DEVICE_ALIAS = "reuse_server_to_device_aes_v1"
        private const val ANDROID_KEY_STORE = "AndroidKeyStore"
        private const val TAG = "ReUseActivation"
    }
}

/*
 * Supplies an in-memory JCA provider under the AndroidKeyStore name, with a key store and RSA and
 * AES generators that share one alias map. A generator learns its alias from the
 * KeyGenParameterSpec passed to its init, stores the key it makes under that alias, and the key
 * store then serves that key and any certificate back by alias. Nothing survives install, which
 * empties the map and replaces the registered provider.
 */
package top.drararen.blackboxa.activation

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Test fixture, not app code: Robolectric has no "AndroidKeyStore" (robolectric#1518), so tests
 * install this in-memory JCA provider of that name. It keeps software keys under the aliases
 * DeviceKeyStore asks for: KeyStore, RSA KeyPairGenerator and AES KeyGenerator, the calls
 * DeviceKeyStore makes.
 */
object TestAndroidKeyStore {
    private const val NAME = "AndroidKeyStore"
    /**
     * Maps each alias to a key and, for RSA pairs, a certificate carrying the public key; secret
     * keys have none. Being held by the object, it outlives any single KeyStore instance and is
     * emptied only by install.
     */
    private val entries = ConcurrentHashMap<String, Pair<Key, Certificate?>>()

    /** Installs the provider with no keys (call before each test). */
    fun install() {
        // Keys are cleared before the provider is replaced, and removing it first avoids a second
        // registration under the same name.
        entries.clear()
        Security.removeProvider(NAME)
        Security.addProvider(KeyStoreProvider())
    }

    class KeyStoreProvider : Provider(NAME, "1", "In-memory test key store") {
        init {
            // JCA creates these classes by reflection from the class names, so they must stay
            // public with no-argument constructors.
            put("KeyStore.$NAME", Store::class.java.name)
            put("KeyPairGenerator.RSA", RsaGenerator::class.java.name)
            put("KeyGenerator.AES", AesGenerator::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        /**
         * The password is ignored; an unknown alias gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.first
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            entries[alias]?.second?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.second
        /**
         * No date is stored, so any present alias reports the current time.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (entries.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            // Only the first certificate of a chain is kept, so getCertificateChain returns at
            // most one element.
            entries[alias] = key to chain?.firstOrNull()
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protParam: KeyStore.ProtectionParameter?) {
            // Only secret key entries are accepted; any other entry type fails the cast with
            // ClassCastException.
            entries[alias] = (entry as KeyStore.SecretKeyEntry).secretKey to null
        }
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        /**
         * The enumeration is a snapshot of the keys, so later changes do not affect one already
         * handed out.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineSize(): Int = entries.size
        /**
         * Every stored entry holds a key, so any present alias is a key entry and none is a
         * certificate entry.
         */
        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.second == cert }?.key
        /**
         * Nothing is persisted and nothing is read, so KeyStore.load with any stream leaves the
         * in-memory map as it is.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class RsaGenerator : KeyPairGeneratorSpi() {
        /**
         * Stays empty until initialized with a KeyGenParameterSpec; a pair generated before that
         * is stored under the empty alias.
         */
        private var alias = ""
        /**
         * The key size is ignored; generateKeyPair always makes 2048-bit keys.
         */
        override fun initialize(keysize: Int, random: SecureRandom?) = Unit
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Any other parameter spec fails the cast.
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        override fun generateKeyPair(): KeyPair {
            // These are real keys from the JDK's SunRsaSign provider, so signing and encryption
            // with them work.
            val pair = KeyPairGenerator.getInstance("RSA", "SunRsaSign").apply { initialize(2048) }.generateKeyPair()
            // The private key is stored with a certificate over the public key, so getCertificate
            // can hand the public half back.
            entries[alias] = pair.private to PublicKeyCertificate(pair.public)
            return pair
        }
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        /**
         * 32 random bytes give a 256-bit AES key, which is stored without a certificate and also
         * returned to the caller.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ActivationCrypto.randomBytes(32), "AES").also { entries[alias] = it to null }
    }

    /** Only the public key of the certificate is read (DeviceKeyStore.certificate). */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        /**
         * Returns the public key's encoding, so two such certificates of the same key are equal
         * under Certificate.equals, which compares encodings.
         */
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String) = Unit
        override fun toString(): String = "PublicKeyCertificate"
        override fun getPublicKey(): PublicKey = key
    }
}

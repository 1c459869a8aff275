package top.drararen.blackboxa.activation

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import java.io.InputStream
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.time.Duration
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import top.drararen.blackboxa.R
import top.drararen.blackboxa.network.ReuseDnsManager
import top.drararen.blackboxa.security.Base64Url
import top.drararen.blackboxa.security.CanonicalFields
import top.drararen.blackboxa.security.DeviceIdentityCollector

@RunWith(RobolectricTestRunner::class)
class OfflineLeaseValidatorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val identity by lazy { DeviceIdentityCollector.collect(app) }
    private val serverKey = ecKeyPair()
    private lateinit var context: Context

    @Before
    fun setUp() {
        ReuseDnsManager.setProvider(app, "system")
        TestAndroidKeyStore.install()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f1c2a9e7b3d4c60")
        // The license key is read from res/raw through the context's resources, so the test's
        // public key is served there; the app's own placeholder is not a key.
        context = withLicenseKey(serverKey)
        ActivationStateStore(app).save(
            ActivationState(
                deviceId = identity.deviceId,
                trustedServerTimeMs = NOW,
                trustedElapsedMs = SystemClock.elapsedRealtime(),
                trustedBootId = BootIdentity.current(),
            )
        )
    }

    @Test
    fun signedLeaseIsStoredAndGrantsAccessOnlyInThisBoot() {
        val validator = OfflineLeaseValidator(context)
        validator.acceptOnline(lease(counter = 1), identity)

        assertTrue(validator.validateStoredForAccess(identity, BootIdentity.current()))
        assertFalse(validator.validateStoredForAccess(identity, "another-boot"))
        validator.revoke(1)
        assertFalse(validator.validateStored(identity))
    }

    @Test
    fun leaseSignedByAnotherKeyIsRefusedAndNotStored() {
        val validator = OfflineLeaseValidator(context)
        assertThrows(ActivationCrypto.SignatureVerificationException::class.java) {
            validator.acceptOnline(lease(counter = 1, key = ecKeyPair()), identity)
        }
        assertFalse(validator.validateStored(identity))
    }

    @Test
    fun leaseForAnotherDeviceIsRefused() {
        assertThrows(IllegalArgumentException::class.java) {
            OfflineLeaseValidator(context).acceptOnline(lease(counter = 1, deviceId = "0".repeat(64)), identity)
        }
    }

    @Test
    fun olderCounterIsRefusedAndTheNewerLeaseKept() {
        val validator = OfflineLeaseValidator(context)
        validator.acceptOnline(lease(counter = 5), identity)
        assertThrows(IllegalArgumentException::class.java) {
            validator.acceptOnline(lease(counter = 4), identity)
        }
        assertEquals(5L, ActivationStateStore(app).load()!!.leaseCounter)
        assertTrue(validator.validateStored(identity))
    }

    @Test
    fun leaseExpiresAgainstTrustedTime() {
        val validator = OfflineLeaseValidator(context)
        assertThrows(IllegalArgumentException::class.java) {
            validator.acceptOnline(lease(counter = 1, offlineUntilMs = NOW - 1), identity)
        }
        validator.acceptOnline(lease(counter = 2, offlineUntilMs = NOW + 60_000), identity)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        assertFalse(validator.validateStored(identity))
    }

    private fun lease(
        counter: Long,
        deviceId: String = identity.deviceId,
        offlineUntilMs: Long = NOW + 3_600_000,
        key: KeyPair = serverKey,
    ): JSONObject {
        val jti = UUID.randomUUID().toString()
        val signed = CanonicalFields.serialize(linkedMapOf<String, Any?>(
            "v" to 1, "jti" to jti, "device_id" to deviceId, "counter" to counter,
            "revocation_epoch" to 0L, "offline_until_ms" to offlineUntilMs,
            "entitlement_expires_at_ms" to null, "kid" to "license-v1",
        )).toByteArray(Charsets.UTF_8)
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(key.private)
            update(signed)
            sign()
        }
        return JSONObject()
            .put("v", 1).put("jti", jti).put("device_id", deviceId).put("counter", counter)
            .put("revocation_epoch", 0L).put("offline_until_ms", offlineUntilMs)
            .put("entitlement_expires_at_ms", JSONObject.NULL).put("kid", "license-v1")
            .put("signature", Base64Url.encode(signature))
    }

    private fun withLicenseKey(pair: KeyPair): Context {
        val pem = "-----BEGIN PUBLIC KEY-----\n" +
            Base64.encodeToString(pair.public.encoded, Base64.DEFAULT) + "-----END PUBLIC KEY-----\n"
        val base = app.resources
        @Suppress("DEPRECATION")
        val resources = object : Resources(base.assets, base.displayMetrics, base.configuration) {
            override fun openRawResource(id: Int): InputStream =
                if (id == R.raw.reuse_license_v1) pem.byteInputStream() else super.openRawResource(id)
        }
        return object : ContextWrapper(app) {
            override fun getResources(): Resources = resources
        }
    }

    private fun ecKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    private companion object {
        const val NOW = 1_700_000_000_000L
    }
}

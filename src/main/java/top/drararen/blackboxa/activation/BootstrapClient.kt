/*
 * Enrolls this device with a bootstrap server in two round trips. A signed challenge comes first,
 * then an enrollment request encrypted for the bootstrap public key, and last a signed, encrypted
 * response whose two AES keys are imported and whose identifiers are persisted. The sealed
 * envelope is written to the state store before it is sent, so a later provision call replays the
 * same bytes instead of starting over. Every time check uses server time anchored in the stored
 * state to the current boot, not the wall clock.
 */
package top.drararen.blackboxa.activation

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.util.UUID
import kotlin.math.abs
import org.json.JSONObject
import top.drararen.blackboxa.security.Base64Url
import top.drararen.blackboxa.security.CanonicalFields
import top.drararen.blackboxa.security.DeviceIdentity

/**
 * The constructor is internal and its collaborators have defaults, so callers outside the module
 * only pass a context.
 */
class BootstrapClient internal constructor(
    private val context: Context,
    private val http: SecureHttpClient = SecureHttpClient(),
    private val keys: DeviceKeyStore = DeviceKeyStore(context),
    private val store: ActivationStateStore = ActivationStateStore(context)
) {
    /**
     * Keys are ensured before the resume path, because accepting a resumed response needs the
     * device private key to unwrap the response key.
     */
    fun provision(identity: DeviceIdentity): ActivationState {
        keys.ensureAsymmetricKeys()
        // A stored envelope is replayed before a new challenge is requested; a null result means
        // nothing usable was pending, and the fresh flow continues.
        val pending = resumePendingEnrollment(identity)
        if (pending != null) {
            return pending
        }
        // The nonce is echoed in the challenge and checked by verifyChallenge, which ties the
        // challenge to this request.
        val clientNonce = Base64Url.encode(ActivationCrypto.randomBytes(32))
        val challengeRequest = JSONObject().apply {
            put("v", 1)
            put("app_version_code", 753)
            put("client_nonce", clientNonce)
        }.toString().toByteArray(Charsets.UTF_8)
        val challengeResponse = http.postApi(CHALLENGE_PATH, challengeRequest)
        // Any status other than 200, or a body over 4 KiB, fails here with
        // IllegalArgumentException.
        require(challengeResponse.status == 200 && challengeResponse.body.size <= 4 * 1024)
        // Parameters are stripped before comparing, so "application/json; charset=utf-8" passes; a
        // missing header is null and fails.
        require(challengeResponse.contentType?.substringBefore(';') == "application/json")
        val challenge = verifyChallenge(
            JSONObject(String(challengeResponse.body, Charsets.UTF_8)),
            clientNonce
        )

        val transportPublicKeyPem = keys.publicKeyPem(keys.transportPublicKey())
        val licensePublicKeyPem = keys.publicKeyPem(keys.licensePublicKey())
        val transportFingerprint = keys.publicKeyFingerprint(keys.transportPublicKey())
        val licenseFingerprint = keys.publicKeyFingerprint(keys.licensePublicKey())
        // A linked map keeps insertion order, so reordering these entries changes the serialized
        // proof bytes that get signed.
        val proofFields = linkedMapOf<String, Any?>(
            "v" to 1,
            "enrollment_id" to challenge.enrollmentId,
            "challenge" to challenge.challenge,
            "client_nonce" to clientNonce,
            "device_id" to identity.deviceId,
            "transport_key_sha256" to transportFingerprint,
            "license_key_sha256" to licenseFingerprint,
            "app_version_code" to 753
        )
        val proof = CanonicalFields.serialize(proofFields).toByteArray(Charsets.UTF_8)
        val enrollmentRequest = JSONObject().apply {
            put("enrollment_id", challenge.enrollmentId)
            put("challenge", challenge.challenge)
            put("client_nonce", clientNonce)
            put("device_identity", JSONObject(identity.toPayload()))
            put("transport_public_key", transportPublicKeyPem)
            put("license_public_key", licensePublicKeyPem)
            // The proof is signed with the transport key, binding both key fingerprints, the
            // device id and the challenge to that key.
            put("proof_signature", Base64Url.encode(keys.signWithTransport(proof)))
            // The random idempotency key is sealed inside the envelope, so a replay from the store
            // sends the same key again.
            put("idempotency_key", UUID.randomUUID().toString())
            put("app_version_code", 753)
            put("android_sdk", Build.VERSION.SDK_INT)
            put("android_release", Build.VERSION.RELEASE ?: "")
            // The SDK 23 cut-off here must agree with the wrap call below and with expectedAlg in
            // acceptEnrollment, or the response is rejected.
            put("key_wrap_alg", if (Build.VERSION.SDK_INT >= 23) "RSA-OAEP-256" else "RSA-OAEP")
            put("reprovision_reason", "installation_state_missing")
        }.toString().toByteArray(Charsets.UTF_8)
        // The request is sealed with a fresh AES key that is wrapped for the bootstrap public key.
        val contentKey = ActivationCrypto.randomBytes(32)
        val envelopeAlg = if (Build.VERSION.SDK_INT >= 23) "RSA-OAEP-256+A256GCM" else "RSA-OAEP+A256GCM"
        // The AAD names the enroll path and kid; the response uses "$ENROLL_PATH:response", so a
        // request ciphertext cannot pass as a response.
        val sealed = ActivationCrypto.encryptAesGcm(
            enrollmentRequest,
            contentKey,
            bootstrapAad(ENROLL_PATH, BOOTSTRAP_KID)
        )
        val envelope = JSONObject().apply {
            put("v", 1)
            put("alg", envelopeAlg)
            put("kid", BOOTSTRAP_KID)
            val bootstrapKey = ActivationCrypto.readPublicKey(context, BOOTSTRAP_KID, "bootstrap")
            val wrappedKey = if (Build.VERSION.SDK_INT >= 23) {
                ActivationCrypto.wrapOaepSha256(contentKey, bootstrapKey)
            } else {
                ActivationCrypto.wrapOaepSha1(contentKey, bootstrapKey)
            }
            put("wrapped_key", Base64Url.encode(wrappedKey))
            put("nonce", Base64Url.encode(sealed.nonce))
            put("ciphertext", Base64Url.encode(sealed.ciphertext))
            put("tag", Base64Url.encode(sealed.tag))
        }.toString().toByteArray(Charsets.UTF_8)
        // The envelope is saved before posting, so if the process dies or the network fails after
        // the server received it, the next call can resend identical bytes.
        store.savePendingBootstrap(identity.deviceId, envelope)
        val enrollmentResponse = postEnrollmentWithRetry(envelope)
        // Only a non-200 result drops the pending envelope, so the next attempt starts fresh; the
        // require below then throws.
        if (enrollmentResponse.status != 200) {
            store.clearPendingBootstrap()
        }
        // The response body is capped at 2 MiB before it is parsed.
        require(enrollmentResponse.status == 200 && enrollmentResponse.body.size <= 2 * 1024 * 1024)
        require(enrollmentResponse.contentType?.substringBefore(';') == "application/json")
        return acceptEnrollment(
            JSONObject(String(enrollmentResponse.body, Charsets.UTF_8)),
            identity
        )
    }

    /**
     * Returns null when nothing is pending. When the stored envelope belongs to another device id
     * or app version code, or does not decode, it is also cleared first so it is not retried.
     */
    private fun resumePendingEnrollment(identity: DeviceIdentity): ActivationState? {
        val pending = store.load() ?: return null
        if (pending.pendingBootstrapEnvelope.isEmpty()) return null
        if (pending.pendingBootstrapDeviceId != identity.deviceId ||
            pending.pendingBootstrapAppVersionCode != 753
        ) {
            store.clearPendingBootstrap()
            return null
        }
        val envelope = runCatching { Base64Url.decode(pending.pendingBootstrapEnvelope) }
            .getOrElse {
                store.clearPendingBootstrap()
                return null
            }
        // A non-200 replay discards the pending state and falls back to a new enrollment rather
        // than failing.
        val enrollmentResponse = postEnrollmentWithRetry(envelope)
        if (enrollmentResponse.status != 200) {
            store.clearPendingBootstrap()
            return null
        }
        require(enrollmentResponse.body.size <= 2 * 1024 * 1024)
        require(enrollmentResponse.contentType?.substringBefore(';') == "application/json")
        return acceptEnrollment(
            JSONObject(String(enrollmentResponse.body, Charsets.UTF_8)),
            identity
        )
    }

    /**
     * Makes up to three attempts. Any status below 500, including 4xx, is returned at once. A 5xx
     * or a NetworkException is retried after 500 ms, then 1500 ms, with no wait after the third
     * try. Other exception types propagate immediately.
     */
    private fun postEnrollmentWithRetry(envelope: ByteArray): HttpResult {
        var lastError: Exception? = null
        repeat(3) { retry ->
            try {
                val response = http.postApi(ENROLL_PATH, envelope)
                if (response.status < 500) return response
                lastError = IllegalStateException("Bootstrap server failure")
            } catch (exception: SecureHttpClient.NetworkException) {
                lastError = exception
            }
            if (retry < 2) Thread.sleep(if (retry == 0) 500L else 1_500L)
        }
        // After three failures, the last recorded error is thrown.
        throw lastError ?: IllegalStateException("Bootstrap enrollment failed")
    }

    /**
     * The key set must match exactly, so an extra or missing field fails. The enrollment id must
     * parse as a UUID.
     */
    private fun verifyChallenge(json: JSONObject, expectedClientNonce: String): Challenge {
        require(json.keys().asSequence().toSet() ==
            setOf("v", "enrollment_id", "challenge", "client_nonce", "expires_at_ms", "kid", "signature"))
        require(json.getInt("v") == 1 && json.getString("client_nonce") == expectedClientNonce)
        UUID.fromString(json.getString("enrollment_id"))
        val now = trustedNow()
        val expiresAt = json.getLong("expires_at_ms")
        // Expiry must fall in the next ten minutes of trusted time. For example, with now at
        // 1_000_000 only values in (1_000_000, 1_600_000] pass.
        require(expiresAt > now && expiresAt <= now + 10 * 60 * 1000L)
        val kid = json.getString("kid")
        require(kid == BOOTSTRAP_KID)
        // The signed bytes are rebuilt from the parsed fields in a fixed order; the signature
        // field itself is not included.
        val signed = CanonicalFields.serialize(linkedMapOf(
            "v" to 1,
            "enrollment_id" to json.getString("enrollment_id"),
            "challenge" to json.getString("challenge"),
            "client_nonce" to expectedClientNonce,
            "expires_at_ms" to json.getLong("expires_at_ms"),
            "kid" to kid
        )).toByteArray(Charsets.UTF_8)
        val publicKey = ActivationCrypto.readPublicKey(context, kid, "bootstrap")
        val signature = Base64Url.decode(json.getString("signature"))
        ActivationCrypto.requireSignature(
            ActivationCrypto.verifySha256(publicKey, signed, signature)
        )
        // The challenge must decode to at least 32 bytes.
        require(Base64Url.decode(json.getString("challenge")).size >= 32)
        return Challenge(json.getString("enrollment_id"), json.getString("challenge"))
    }

    private fun acceptEnrollment(
        json: JSONObject,
        identity: DeviceIdentity
    ): ActivationState {
        // step names the stage reached, so the log shows where acceptance stopped.
        var step = "validate_envelope"
        try {
        require(json.keys().asSequence().toSet() ==
            setOf("v", "alg", "kid", "wrapped_key", "nonce", "ciphertext", "tag",
                "response_id", "signature"))
        val alg = json.getString("alg")
        val expectedAlg = if (Build.VERSION.SDK_INT >= 23) "RSA-OAEP-256+A256GCM" else "RSA-OAEP+A256GCM"
        // The algorithm must be the one this device asked for, since the response key is unwrapped
        // with it.
        require(json.getInt("v") == 1 && alg == expectedAlg)
        UUID.fromString(json.getString("response_id"))
        val kid = json.getString("kid")
        // The signature covers every field except itself, so a changed wrapped key or ciphertext
        // fails verification before any decryption.
        val signed = CanonicalFields.serialize(linkedMapOf(
            "v" to 1,
            "alg" to json.getString("alg"),
            "kid" to kid,
            "wrapped_key" to json.getString("wrapped_key"),
            "nonce" to json.getString("nonce"),
            "ciphertext" to json.getString("ciphertext"),
            "tag" to json.getString("tag"),
            "response_id" to json.getString("response_id")
        )).toByteArray(Charsets.UTF_8)
        step = "verify_signature"
        val publicKey = ActivationCrypto.readPublicKey(context, kid, "bootstrap")
        val signature = Base64Url.decode(json.getString("signature"))
        ActivationCrypto.requireSignature(
            ActivationCrypto.verifySha256(publicKey, signed, signature)
        )
        step = "decrypt_response_key"
        // The response AES key is unwrapped with the device's private key under the announced
        // algorithm.
        val responseKey = keys.decryptBootstrap(Base64Url.decode(json.getString("wrapped_key")), alg)
        step = "decrypt_response_payload"
        val responseOfficeBytes = ActivationCrypto.decryptAesGcm(
            ciphertext = Base64Url.decode(json.getString("ciphertext")),
            tag = Base64Url.decode(json.getString("tag")),
            key = responseKey,
            nonce = Base64Url.decode(json.getString("nonce")),
            aad = bootstrapAad("$ENROLL_PATH:response", kid)
        )
        step = "validate_response_payload"
        val payload = JSONObject(String(responseOfficeBytes, Charsets.UTF_8))
        require(payload.keys().asSequence().toSet() ==
            setOf("v", "device_id", "short_code", "token", "device_to_server_kid",
                "device_to_server_key", "server_to_device_kid", "server_to_device_key",
                "key_version", "revocation_epoch", "provisioning", "issued_at_ms"))
        require(payload.getInt("v") == 1 && payload.getString("device_id") == identity.deviceId)
        // The short code must be eight characters from an alphabet without I, O, 0 or 1.
        require(Regex("^[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{8}$")
            .matches(payload.getString("short_code")))
        require(payload.getString("token").length in 20..512)
        require(payload.getLong("key_version") >= 1L &&
            payload.getLong("revocation_epoch") >= 0L)
        require(payload.getString("provisioning") in setOf("enrolled", "reprovisioned"))
        // issued_at_ms may differ from trusted time by at most five minutes either way; a gap of
        // 300_001 ms fails.
        require(abs(payload.getLong("issued_at_ms") - trustedNow()) <= 5 * 60 * 1000L)
        val deviceToServerKey = Base64Url.decode(payload.getString("device_to_server_key"))
        val serverToDeviceKey = Base64Url.decode(payload.getString("server_to_device_key"))
        // Both directional keys must be 32 bytes long and different from each other, and their
        // kids must be non-blank and distinct.
        require(deviceToServerKey.size == 32 && serverToDeviceKey.size == 32 &&
            !deviceToServerKey.contentEquals(serverToDeviceKey))
        val deviceToServerKid = payload.getString("device_to_server_kid")
        val serverToDeviceKid = payload.getString("server_to_device_kid")
        require(deviceToServerKid.isNotBlank() && serverToDeviceKid.isNotBlank() &&
            deviceToServerKid != serverToDeviceKid)
        step = "import_device_to_server_key"
        // Each key is imported under its own fixed alias, one for each direction.
        keys.importTransportKey("reuse_device_to_server_aes_v1", deviceToServerKey)
        step = "import_server_to_device_key"
        keys.importTransportKey("reuse_server_to_device_aes_v1", serverToDeviceKey)
        step = "persist_provisioning_state"

        // The new state resets both sequence counters to zero, clears any gate grant and the
        // pending bootstrap fields, and marks the device as needing a connection. The updated
        // state is returned.
        return store.update {
            it.copy(
                deviceId = identity.deviceId,
                shortCode = payload.getString("short_code"),
                token = payload.getString("token"),
                deviceToServerKid = payload.getString("device_to_server_kid"),
                serverToDeviceKid = payload.getString("server_to_device_kid"),
                outboundSequence = 0L,
                inboundSequence = 0L,
                revocationEpoch = payload.getLong("revocation_epoch"),
                authorizationStatus = "connection_required",
                gateGrantedBootId = "",
                gateGrantedElapsedMs = 0L,
                pendingBootstrapDeviceId = "",
                pendingBootstrapEnvelope = "",
                pendingBootstrapAppVersionCode = 0
            )
        }
        } catch (error: Throwable) {
            // Only the step and the exception class names are logged, not the messages.
            Log.w(
                "ReUseActivation",
                "Bootstrap acceptance failed at $step (${failureTypes(error)})"
            )
            throw error
        }
    }

    /**
     * Follows at most four links of the cause chain, for example
     * "java.lang.IllegalArgumentException <- java.io.IOException".
     */
    private fun failureTypes(error: Throwable): String =
        generateSequence(error) { it.cause }.take(4)
            .joinToString(" <- ") { it.javaClass.name }

    // Associated data binding the bootstrap ciphertext to its endpoint and key id.
    private fun bootstrapAad(endpoint: String, kid: String): ByteArray =
        CanonicalFields.serialize(linkedMapOf(
            "v" to 1,
            "purpose" to "reuse-bootstrap",
            "endpoint" to endpoint,
            "kid" to kid
        )).toByteArray(Charsets.UTF_8)

    /**
     * Trusted time is the stored server time plus the elapsed time since its anchor. For example,
     * 5_000 + (12_500 − 10_000) = 7_500. It fails if the state is missing, the boot id changed, or
     * elapsed time is below the anchor.
     */
    private fun trustedNow(): Long {
        val state = store.load() ?: throw IllegalStateException("Trusted time state is missing")
        val elapsed = SystemClock.elapsedRealtime()
        require(state.trustedBootId == BootIdentity.current() &&
            elapsed >= state.trustedElapsedMs)
        return state.trustedServerTimeMs + (elapsed - state.trustedElapsedMs)
    }

    /**
     * Holds the enrollment id and challenge exactly as received, for the proof and the enrollment
     * request.
     */
    private data class Challenge(val enrollmentId: String, val challenge: String)
    companion object {
        /**
         * This is the only kid accepted for a challenge, and the key id named in the request
         * envelope.
         */
        private const val BOOTSTRAP_KID = "bootstrap-v1"
        private const val CHALLENGE_PATH = "/api/v1/bootstrap/challenge"
        private const val ENROLL_PATH = "/api/v1/bootstrap/enroll"
        private const val TAG = "ReUseActivation"
    }
}

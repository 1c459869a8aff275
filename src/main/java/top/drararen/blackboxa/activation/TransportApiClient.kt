/*
 * Sends a JSON payload to a server path inside an AES-GCM envelope, then checks, decrypts and
 * returns the JSON the server sends back. post takes an outbound sequence and the key ids and
 * token from ActivationStateStore, and stamps the request with the server time from trustedNow. It
 * binds device id, direction, path, timestamp and sequence through aad, both when encrypting the
 * request and when decrypting the reply. Two specific auth errors surface as
 * ReprovisionRequiredException.
 */
package top.drararen.blackboxa.activation

import android.content.Context
import android.os.SystemClock
import org.json.JSONObject
import top.drararen.blackboxa.security.Base64Url
import top.drararen.blackboxa.security.CanonicalFields
import top.drararen.blackboxa.security.DeviceIdentity
import kotlin.math.abs

class TransportApiClient internal constructor(
    context: Context,
    private val http: SecureHttpClient = SecureHttpClient(),
    private val keys: DeviceKeyStore = DeviceKeyStore(context),
    private val store: ActivationStateStore = ActivationStateStore(context)
) {
    /**
     * Synchronized so one instance never interleaves sequence reservation and sending between
     * threads.
     */
    @Synchronized
    fun post(path: String, identity: DeviceIdentity, functionalPayload: JSONObject): JSONObject {
        // The sequence is reserved before anything is sent, so a request that later fails has
        // still used up its number.
        val state = store.reserveOutboundSequence(identity.deviceId)
        val seq = state.outboundSequence
        // Mutates the caller's JSONObject, so the identity also stays in the caller's object after
        // the call.
        functionalPayload.put("device_identity", JSONObject(identity.toPayload()))
        val ts = trustedNow(state)
        val requestAad = aad(identity.deviceId, "device_to_server", path, ts, seq)
        val encrypted = keys.encryptTransport(
            "reuse_device_to_server_aes_v1",
            functionalPayload.toString().toByteArray(Charsets.UTF_8),
            requestAad
        )
        val envelope = JSONObject().apply {
            put("v", 1); put("alg", "A256GCM"); put("kid", state.deviceToServerKid)
            put("nonce", Base64Url.encode(encrypted.nonce))
            put("ciphertext", Base64Url.encode(encrypted.ciphertext))
            put("tag", Base64Url.encode(encrypted.tag)); put("timestamp_ms", ts); put("sequence", seq)
        }
        val response = http.postApi(path, envelope.toString().toByteArray(Charsets.UTF_8), state.token)
        // Only these exact status and error pairs demand reprovisioning; any other 401 or 422
        // falls through to the checks below.
        if (response.status == 401 || response.status == 422) {
            val error = runCatching { JSONObject(response.body.toString(Charsets.UTF_8)).optString("error") }.getOrNull()
            if ((response.status == 401 && error == "device_unauthorized") ||
                (response.status == 422 && error == "invalid_envelope")
            ) throw ReprovisionRequiredException()
        }
        // Body is capped at 2 * 1024 * 1024 = 2,097,152 bytes; a 4xx with a valid envelope is
        // still decrypted and returned.
        require(response.status in 200..499 && response.body.size <= 2 * 1024 * 1024)
        require(response.contentType?.substringBefore(';') == "application/json")
        val inbound = JSONObject(response.body.toString(Charsets.UTF_8))
        // The reply must carry exactly these eight keys, with none missing and none extra.
        require(inbound.keys().asSequence().toSet() == setOf("v", "alg", "kid", "nonce", "ciphertext", "tag", "timestamp_ms", "sequence"))
        require(inbound.getInt("v") == 1 && inbound.getString("alg") == "A256GCM")
        require(inbound.getString("kid") == state.serverToDeviceKid)
        val responseSeq = inbound.getLong("sequence"); require(responseSeq > 0)
        val responseTs = inbound.getLong("timestamp_ms")
        // The reply's timestamp must lie within 300,000 ms (five minutes) of the locally estimated
        // server time.
        require(abs(responseTs - trustedNow(state)) <= 300_000L)
        val plaintext = keys.decryptTransport(
            "reuse_server_to_device_aes_v1",
            Base64Url.decode(inbound.getString("ciphertext")),
            Base64Url.decode(inbound.getString("tag")),
            Base64Url.decode(inbound.getString("nonce")),
            aad(identity.deviceId, "server_to_device", path, responseTs, responseSeq)
        )
        // Runs only after decryptTransport has returned.
        store.acceptInboundSequence(identity.deviceId, responseSeq)
        return JSONObject(plaintext.toString(Charsets.UTF_8))
    }

    // Server time derived from the last trusted sync; only valid within the same boot session.
    private fun trustedNow(state: ActivationState): Long {
        // Example: a server time of 1,000,000 synced at elapsed 5,000, read at elapsed 8,000,
        // gives 1,003,000; after a reboot the boot id differs and require throws.
        require(state.trustedBootId == BootIdentity.current() && SystemClock.elapsedRealtime() >= state.trustedElapsedMs)
        return state.trustedServerTimeMs + (SystemClock.elapsedRealtime() - state.trustedElapsedMs)
    }

    private fun aad(deviceId: String, direction: String, endpoint: String, timestamp: Long, sequence: Long): ByteArray {
        val canonical = CanonicalFields.serialize(linkedMapOf(
            "v" to 1, "device_id" to deviceId, "direction" to direction,
            "endpoint" to endpoint, "timestamp_ms" to timestamp, "sequence" to sequence
        ))
        return canonical.toByteArray(Charsets.UTF_8)
    }

    class ReprovisionRequiredException : Exception()
}

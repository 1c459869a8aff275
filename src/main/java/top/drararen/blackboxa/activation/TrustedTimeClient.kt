/*
 * Obtains a server-signed time and checks the device clock against it. verify tries each
 * configured HTTPS endpoint in turn, sending a fresh nonce each time. acceptSigned checks the
 * response shape, nonce, round trip and ECDSA signature, then compares server time with the local
 * clock. When the drift is below MAX_CLOCK_DRIFT_MS, it records the server time, the elapsed time
 * at receipt and the boot identity in ActivationStateStore. If an HTTPS attempt hit a temporal TLS
 * error and none returned a result, recoverFromTemporalTls fetches signed time over plain HTTP and
 * retries HTTPS once to judge the local clock.
 */
package top.drararen.blackboxa.activation

import android.content.Context
import android.os.SystemClock
import android.util.Log
import org.json.JSONObject
import java.net.URL
import kotlin.math.max
import top.drararen.blackboxa.security.Base64Url
import top.drararen.blackboxa.security.CanonicalFields

class TrustedTimeClient internal constructor(
    private val context: Context,
    private val http: SecureHttpClient = SecureHttpClient(),
    private val store: ActivationStateStore = ActivationStateStore(context)
) {
    /**
     * Returns the first Accepted or IncorrectClock result. Any exception, including a failed
     * require in acceptSigned, moves on to the next endpoint. Only the first endpoint with a
     * temporal TLS error is kept for recovery. The failure reason is the class name of the last
     * error.
     */
    fun verify(): TrustedTimeResult {
        var temporalEndpoint: String? = null
        var lastErrorName: String? = null
        for (endpoint in configuredEndpoints("https://api.trusted-time.example", "https")) {
            try {
                // A new nonce per attempt means a response to an earlier attempt fails the nonce
                // check.
                val request = newRequest()
                // Elapsed realtime is monotonic, so the round-trip bound in acceptSigned is not
                // affected by wall-clock changes.
                val startedAt = SystemClock.elapsedRealtime()
                return acceptSigned(http.postTimeHttps(endpoint, TIME_PATH, request.body), request.nonce, startedAt)
            } catch (error: SecureHttpClient.TemporalTlsException) {
                temporalEndpoint = temporalEndpoint ?: endpoint
                lastErrorName = error::class.java.simpleName
                Log.w(TAG, "Trusted HTTPS time request has a temporal TLS failure", error)
            } catch (error: Throwable) {
                lastErrorName = error::class.java.simpleName
                Log.w(TAG, "Trusted HTTPS time request failed", error)
            }
        }
        // A temporal TLS failure takes precedence: recovery runs even if later endpoints failed in
        // other ways.
        if (temporalEndpoint != null) {
            return recoverFromTemporalTls(temporalEndpoint)
        }
        return TrustedTimeResult.Failure(lastErrorName ?: "time_endpoint_unavailable")
    }

    // Gets signed time over plain HTTP; if HTTPS still fails with a temporal TLS error
    // while the signed time is plausible, the local clock is reported as incorrect.
    private fun recoverFromTemporalTls(httpsEndpoint: String): TrustedTimeResult {
        // Keeps the last exception from the HTTP endpoints, whose class name is reported when none
        // yields a result.
        var fallbackError: Throwable? = null
        // firstNotNullOfOrNull stops at the first endpoint that returns a result; endpoints that
        // throw map to null and the next one is tried.
        val fallback = configuredEndpoints("http://time.trusted-time.example", "http").firstNotNullOfOrNull { endpoint ->
            try {
                val request = newRequest()
                val startedAt = SystemClock.elapsedRealtime()
                // persist = false, so time fetched without TLS never updates the stored trusted
                // time.
                acceptSigned(
                    http.postTimeHttp(endpoint, TIME_PATH, request.body),
                    request.nonce,
                    startedAt,
                    persist = false
                )
            } catch (error: Throwable) {
                fallbackError = error
                null
            }
        } ?: return TrustedTimeResult.Failure(fallbackError?.javaClass?.simpleName ?: "time_fallback_unavailable")
        // A fallback that is not Accepted, such as IncorrectClock from the drift check, is
        // returned unchanged; past this point fallback is smart-cast to Accepted.
        if (fallback is TrustedTimeResult.IncorrectClock || fallback !is TrustedTimeResult.Accepted) {
            return fallback
        }
        // The signed HTTP time agrees with the local clock, so HTTPS is retried against the
        // endpoint that first failed; success persists as usual.
        return try {
            val request = newRequest()
            val startedAt = SystemClock.elapsedRealtime()
            acceptSigned(
                http.postTimeHttps(httpsEndpoint, TIME_PATH, request.body),
                request.nonce,
                startedAt
            )
        } catch (_: SecureHttpClient.TemporalTlsException) {
            // Pairs a fresh local time reading with the server time from the HTTP fallback.
            TrustedTimeResult.IncorrectClock(System.currentTimeMillis(), fallback.serverTimeMs)
        } catch (error: Throwable) {
            TrustedTimeResult.Failure(error::class.java.simpleName)
        }
    }

    /**
     * Any failed check throws, either from require or from JSON or signature handling, and callers
     * count that as a failed attempt.
     */
    private fun acceptSigned(
        response: HttpResult,
        expectedNonce: String,
        requestStartedElapsedMs: Long,
        persist: Boolean = true
    ): TrustedTimeResult {
        val responseReceivedElapsedMs = SystemClock.elapsedRealtime()
        require(responseReceivedElapsedMs >= requestStartedElapsedMs)
        val signedRoundTripMs = responseReceivedElapsedMs - requestStartedElapsedMs
        // Slow responses are rejected, which bounds how stale the signed time can be: a 12,000 ms
        // round trip passes, 16,000 ms fails.
        require(signedRoundTripMs <= 15_000L)
        // Media type parameters are dropped before comparing, so "application/json; charset=utf-8"
        // passes.
        require(response.status == 200 && response.body.size <= 2048 && response.contentType?.substringBefore(';') == "application/json")
        val root = JSONObject(String(response.body, Charsets.UTF_8))
        // The key set must match exactly, so a missing or extra field is rejected.
        require(root.keys().asSequence().toSet() == setOf("v", "nonce", "server_time_ms", "kid", "signature"))
        require(root.getInt("v") == 1 && root.getString("nonce") == expectedNonce)
        val keyId = root.getString("kid")
        val serverTime = root.getLong("server_time_ms")
        val serverTimeKey = ActivationCrypto.readPublicKey(context, keyId, "time")
        // The signed fields are rebuilt from the expected values, so v is fixed at 1 and the nonce
        // is the one sent.
        val signedFields = linkedMapOf<String, Any?>(
            "v" to 1,
            "nonce" to expectedNonce,
            "server_time_ms" to serverTime,
            "kid" to keyId
        )
        val signature = Base64Url.decode(root.getString("signature"))
        ActivationCrypto.requireSignature(
            ActivationCrypto.verifyEcdsa(serverTimeKey, CanonicalFields.serialize(signedFields).toByteArray(Charsets.UTF_8), signature)
        )
        val localTime = System.currentTimeMillis()
        val drift = clockDriftMs(localTime, serverTime)
        // Example: local time 1,000,000 and server time 44,300,000 give a drift of 43,300,000,
        // which is not below 43,200,000, so IncorrectClock is returned and nothing is stored.
        if (!isClockDriftAccepted(localTime, serverTime)) {
            return TrustedTimeResult.IncorrectClock(localTime, serverTime)
        }
        if (persist) {
            val currentBoot = BootIdentity.current()
            // maxTrustedTimeMs only grows; an older server time never moves it backward.
            store.update {
                it.copy(
                    trustedServerTimeMs = serverTime,
                    trustedElapsedMs = responseReceivedElapsedMs,
                    trustedBootId = currentBoot,
                    maxTrustedTimeMs = max(it.maxTrustedTimeMs, serverTime),
                    signedTimePayload = String(response.body, Charsets.UTF_8)
                )
            }
        }
        return TrustedTimeResult.Accepted(serverTime, drift)
    }

    private fun newRequest(): TimeRequest {
        // 32 random bytes, base64url-encoded, which the response must echo.
        val nonce = Base64Url.encode(ActivationCrypto.randomBytes(32))
        val body = JSONObject().apply {
            put("v", 1)
            put("app_version_code", 753)
            put("nonce", nonce)
        }.toString().toByteArray(Charsets.UTF_8)
        return TimeRequest(nonce, body)
    }

    /**
     * Splits on commas, trims, and drops blanks and duplicates, then requires 1 to 3 entries. Each
     * must use the given scheme and have no path, query or fragment. Trailing slashes are stripped
     * so TIME_PATH can be appended.
     */
    private fun configuredEndpoints(raw: String, protocol: String): List<String> {
        val endpoints = raw.split(',').map(String::trim).filter(String::isNotEmpty).distinct()
        require(endpoints.isNotEmpty() && endpoints.size <= 3)
        return endpoints.map { endpoint ->
            val url = URL(endpoint)
            require(
                url.protocol == protocol &&
                    url.path.removeSuffix("/").isEmpty() &&
                    url.query == null &&
                    url.ref == null
            )
            endpoint.trimEnd('/')
        }
    }

    private data class TimeRequest(val nonce: String, val body: ByteArray)

    companion object {
        /**
         * 12 hours in milliseconds; the drift must be strictly below it.
         */
        const val MAX_CLOCK_DRIFT_MS = 43_200_000L
        private const val TAG = "ReUseTrustedTime"
        private const val TIME_PATH = "/api/time/v1"

        internal fun clockDriftMs(localTimeMs: Long, trustedTimeMs: Long): Long {
            // Rejects a negative local time and a non-positive trusted time, then returns the
            // absolute difference: local 5,000 and trusted 8,000 give 3,000.
            require(localTimeMs >= 0L && trustedTimeMs > 0L)
            return if (localTimeMs >= trustedTimeMs) {
                localTimeMs - trustedTimeMs
            } else {
                trustedTimeMs - localTimeMs
            }
        }

        internal fun isClockDriftAccepted(localTimeMs: Long, trustedTimeMs: Long): Boolean =
            clockDriftMs(localTimeMs, trustedTimeMs) < MAX_CLOCK_DRIFT_MS
    }
}

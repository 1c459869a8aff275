/*
 * Decides whether the app may run by combining an integrity check, device identity, a trusted-time
 * check, device provisioning and server calls, and also submits trial and activation-code
 * requests. evaluate() runs the local checks first, provisions the device when the stored state
 * does not match, then calls evaluateOnline with retries, falling back to the offline lease when
 * the server cannot be reached. Every outcome is a GateResult: granted() schedules lease-expiry
 * work, while denied() cancels it and stops virtual packages. All paths share one
 * ActivationStateStore, which receives server status metadata and supplies the short code shown in
 * results.
 */
package top.drararen.blackboxa.activation

import android.content.Context
import android.os.SystemClock
import android.util.Log

import java.security.GeneralSecurityException
import java.util.TimeZone
import java.util.UUID

import javax.net.ssl.SSLException

import org.json.JSONObject

import top.drararen.blackboxa.security.DeviceIdentity
import top.drararen.blackboxa.security.DeviceIdentityCollector

class ActivationGateManager(private val context: Context) {

    /**
     * Shared by every path: loaded for provisioning and cached time, updated with status metadata,
     * and read back for the short code placed in results.
     */
    private val store = ActivationStateStore(context)
    /**
     * Holds the offline lease. It accepts leases from online replies, revokes them by epoch, and
     * decides grants when the server cannot be reached.
     */
    private val leaseValidator = OfflineLeaseValidator(context)

    fun evaluate(): GateResult = evaluate(allowAutomaticReprovision = true)

    /**
     * allowAutomaticReprovision is true only on the first call. The recursive retry after a reset
     * passes false, so a second credential rejection returns ReprovisionRequired instead of
     * looping.
     */
    private fun evaluate(allowAutomaticReprovision: Boolean): GateResult {
        if (!AppIntegrityVerifier.hasOfficialCertificate(context)) return denied(GateResult.IntegrityError)
        // A failure to collect identity is reported by exception class name only, and still goes
        // through denied() so virtual packages are stopped.
        val identity = runCatching { DeviceIdentityCollector.collect(context) }
            .getOrElse { return denied(GateResult.IdentityError(it.javaClass.simpleName)) }
        val keys = DeviceKeyStore(context)
        // Order matters: the store and keys must be ready before provisioning or any request.
        // Existing authorization is invalidated up front, so a grant can only come from a fresh
        // online lease or a passing stored-lease check later in this method.
        runCatching {
            store.prepareForGate()
            keys.ensureAsymmetricKeys()
            store.invalidateAuthorization()
        }.getOrElse { return denied(GateResult.IdentityError(it.javaClass.simpleName)) }
        val trustedTime = TrustedTimeClient(context).verify()
        // A clock that disagrees with trusted time is denied outright. It does not fall back to
        // the stored lease.
        if (trustedTime is TrustedTimeResult.IncorrectClock) {
            return denied(GateResult.IncorrectClock(trustedTime.localTimeMs, trustedTime.trustedTimeMs))
        }
        // With no trusted time and no usable cached time, the network is skipped. The stored lease
        // is the only way to be granted here.
        if (trustedTime is TrustedTimeResult.Failure && !canUseCachedTime()) {
            if (leaseValidator.validateStored(identity)) return granted()
            return denied(GateResult.ConnectionRequired(classify(trustedTime.reason), currentShortCode()))
        }

        var state = runCatching { store.load() }.getOrNull()
        // Provisioning runs when there is no state, when it cannot be read (load failure gives
        // null), when it was never provisioned, or when it belongs to a different deviceId.
        if (state == null || !state.isProvisioned || state.deviceId != identity.deviceId) {
            state = runCatching { BootstrapClient(context).provision(identity) }
                .getOrElse {
                    Log.w(TAG, "Activation bootstrap failed", it)
                    return denied(GateResult.ConnectionRequired(classify(it), currentShortCode()))
                }
        }
        // Both branches above leave state non-null, so this cannot throw.
        val finalState = requireNotNull(state)

        // Retry the online check with increasing back-off before falling back to the stored lease.
        var lastError: Throwable? = null
        // Four attempts with sleeps of 0, 2, 5 and 15 seconds, so the calling thread can block for
        // up to 22 seconds before the lease fallback.
        for (delayMs in longArrayOf(0L, 2_000L, 5_000L, 15_000L)) {
            if (delayMs > 0L) Thread.sleep(delayMs)
            val result = runCatching { evaluateOnline(identity, finalState) }
            try {
                // On success the result returns at once. On failure the error is recorded, then
                // rethrown so the typed catches below can pick a branch.
                return result.getOrElse { throwable ->
                    lastError = throwable
                    throw throwable
                }
            } catch (reprovision: TransportApiClient.ReprovisionRequiredException) {
                if (!allowAutomaticReprovision) {
                    return denied(GateResult.ReprovisionRequired("transport_credentials_rejected"))
                }
                // A reset followed by one full re-evaluation. Any exception while resetting or
                // re-evaluating becomes an IdentityError.
                return runCatching {
                    store.resetForReprovision()
                    evaluate(allowAutomaticReprovision = false)
                }.getOrElse {
                    denied(GateResult.IdentityError(it.javaClass.simpleName))
                }
            } catch (integrity: AppIntegrityVerifier.AppIntegrityException) {
                return denied(GateResult.IntegrityError)
            } catch (throwable: Throwable) {
                // Only errors not handled above are retried. After the last attempt, lastError
                // decides the failure kind reported.
                lastError = throwable
                Log.w(TAG, "Online activation evaluation failed", throwable)
            }
        }
        if (leaseValidator.validateStored(identity)) return granted()
        return denied(GateResult.ConnectionRequired(classify(lastError), currentShortCode()))
    }

    /**
     * Makes three calls in a fixed order: device status, then release, then license. Each stage
     * can end the gate early, and every reply is shape-checked with require, so a malformed reply
     * throws and counts as a failed attempt in the retry loop.
     */
    private fun evaluateOnline(identity: DeviceIdentity, state: ActivationState): GateResult {
        val api = TransportApiClient(context)
        val status = api.post(DEVICE_STATUS_PATH, identity, JSONObject().apply {
            put("app_version_code", 753)
            put("request_id", UUID.randomUUID().toString())
        })
        requireStatusFields(status)
        require(status.getInt("v") == 1)
        require(status.getString("device_status") in setOf("active", "blocked", "revoked"))
        require(status.getLong("revocation_epoch") >= 0L)
        val shortCode = status.getString("short_code")
        require(shortCode.matches(SHORT_CODE_PATTERN))
        require(status.getLong("required_app_version_code") >= 1L)
        require(status.getLong("server_time_ms") > 0L)
        // Metadata is stored before the device_status branch, so blocked devices still get their
        // short code and reseller fields saved.
        applyStatusMetadata(status)
        if (status.getString("device_status") != "active") {
            // Revokes the offline lease at the server's epoch, so the stored-lease fallback can no
            // longer grant.
            leaseValidator.revoke(status.optLong("revocation_epoch", state.revocationEpoch))
            stopVirtualPackages()
            return GateResult.Blocked(status.getString("device_status"), shortCode, store.load()?.entitlementExpiresAtMs)
        }

        val update = api.post(RELEASE_PATH, identity, JSONObject().apply {
            put("app_version_code", 753)
            put("request_id", UUID.randomUUID().toString())
        })
        // The release reply must have exactly one of two key sets. The larger set adds
        // current_manifest.
        val updateFields = update.keys().asSequence().toSet()
        require(updateFields == RELEASE_RESPONSE_FIELDS ||
            updateFields == INTEGRITY_RELEASE_RESPONSE_FIELDS)
        require(update.getInt("v") == 1)
        // When no update is required, this build must still match current_manifest. A mismatch
        // raises AppIntegrityException, which the retry loop turns into IntegrityError without
        // retrying.
        if (update.getBoolean("required")) {
            require(!update.isNull("manifest"))
        } else {
            require(update.isNull("manifest"))
            require(updateFields == INTEGRITY_RELEASE_RESPONSE_FIELDS)
            require(!update.isNull("current_manifest"))
            AppIntegrityVerifier.requireCurrentRelease(
                context = context,
                manifest = update.getJSONObject("current_manifest"),
            )
        }
        if (update.getBoolean("required")) {
            ActivationLeaseExpiryScheduler.cancel(context)
            stopVirtualPackages()
            return GateResult.UpdateRequired(update.getJSONObject("manifest"))
        }

        val license = api.post(LICENSE_PATH, identity, JSONObject().apply {
            put("app_version_code", 753)
            put("request_id", UUID.randomUUID().toString())
            // idempotency_key is generated once per call, so each retry attempt sends a new key.
            put("idempotency_key", UUID.randomUUID().toString())
        })
        require(license.getInt("v") == 1)
        return when (license.getString("status")) {
            "active" -> {
                requireExactFields(license, setOf("v", "status", "lease"))
                leaseValidator.acceptOnline(license.getJSONObject("lease"), identity)
                granted()
            }
            "blocked", "revoked", "expired" -> {
                requireExactFields(license, setOf("v", "status", "revocation_epoch"))
                require(license.getLong("revocation_epoch") >= 0L)
                leaseValidator.revoke(license.optLong("revocation_epoch", state.revocationEpoch))
                stopVirtualPackages()
                GateResult.Blocked(license.getString("status"), shortCode, store.load()?.entitlementExpiresAtMs)
            }
            else -> {
                requireExactFields(license, setOf("v", "status", "reason"))
                require(license.getString("reason").isNotBlank())
                leaseValidator.clearAuthenticatedAuthorization()
                stopVirtualPackages()
                GateResult.ActivationRequired(shortCode, status.optBoolean("trial_eligible", false))
            }
        }
    }

    fun requestTrial(): GateResult = mutateLicense(
        path = "/api/v1/license/trial",
        activationCode = null,
    )

    /**
     * The 16-digit check sits outside mutateLicense's runCatching, so a bad code throws
     * IllegalArgumentException to the caller instead of returning a GateResult.
     */
    fun redeemSingle(code: String): GateResult {
        require(code.matches(Regex("^[0-9]{16}$")))
        return mutateLicense("/api/v1/license/single/redeem", code)
    }

    /**
     * A null activationCode means a trial request. Any exception during collection, transport or
     * parsing becomes ConnectionRequired, classified from its cause chain.
     */
    private fun mutateLicense(path: String, activationCode: String?): GateResult {
        if (!AppIntegrityVerifier.hasOfficialCertificate(context)) return denied(GateResult.IntegrityError)
        val action = if (activationCode == null) GateAction.TRIAL else GateAction.ACTIVATION_CODE
        return runCatching {
            val identity = DeviceIdentityCollector.collect(context)
            val api = TransportApiClient(context)
            val response = api.post(path, identity, JSONObject().apply {
                put("app_version_code", 753)
                put("request_id", UUID.randomUUID().toString())
                put("idempotency_key", UUID.randomUUID().toString())
                activationCode?.let { put("activation_code", it) }
            })
            require(response.getInt("v") == 1)
            val status = response.getString("status")
            require(status.isNotBlank())
            // Granted only when status is "active" and a lease is present. "active" without a
            // lease falls through to the SERVER failure branch.
            if (response.optString("status") == "active" && response.has("lease")) {
                leaseValidator.acceptOnline(response.getJSONObject("lease"), identity)
                // The metadata refresh is best effort: a failed refresh does not undo the grant.
                runCatching { refreshStatusMetadata(api, identity) }
                granted()
            } else when (response.optString("status")) {
                "activation_unavailable", "trial_unavailable", "request_conflict" -> {
                    GateResult.ActionRejected(action, response.getString("status"), currentShortCode())
                }
                "license_unavailable" -> GateResult.ActivationRequired(currentShortCode().orEmpty(), false)
                else -> GateResult.ConnectionRequired(GateFailureKind.SERVER, currentShortCode())
            }
        }.getOrElse {
            GateResult.ConnectionRequired(classify(it), currentShortCode())
        }
    }

    // The cached server time is only trusted within the same boot and while the elapsed clock has not gone back.
    private fun canUseCachedTime(): Boolean = runCatching {
        // The state must come from the current boot, and elapsedRealtime must not be below the
        // recorded value. A missing state, or any exception while loading, gives false.
        val state = store.load() ?: return false
        state.trustedBootId == BootIdentity.current() &&
            SystemClock.elapsedRealtime() >= state.trustedElapsedMs &&
            state.trustedServerTimeMs > 0L
    }.getOrDefault(false)

    private fun granted(): GateResult {
        ActivationLeaseExpiryScheduler.schedule(context)
        return GateResult.Granted
    }

    private fun denied(result: GateResult): GateResult {
        ActivationLeaseExpiryScheduler.cancel(context)
        stopVirtualPackages()
        return result
    }

    private fun stopVirtualPackages() {
        ActivationEnforcement.stopVirtualPackages()
    }

    private fun currentShortCode(): String? = runCatching {
        // Returns null when the state is missing, unreadable, or holds a code that fails
        // SHORT_CODE_PATTERN.
        store.load()?.shortCode?.takeIf { it.matches(SHORT_CODE_PATTERN) }
    }.getOrNull()

    /**
     * Repeats the status call after a successful trial or redeem, but applies only the key-set and
     * version checks before storing metadata.
     */
    private fun refreshStatusMetadata(api: TransportApiClient, identity: DeviceIdentity) {
        val status = api.post(DEVICE_STATUS_PATH, identity, JSONObject().apply {
            put("app_version_code", 753)
            put("request_id", UUID.randomUUID().toString())
        })
        requireStatusFields(status)
        require(status.getInt("v") == 1)
        applyStatusMetadata(status)
    }

    /**
     * Validates the optional reseller and client fields, then writes them together with short_code
     * into the store in one update. Absent or null names are stored as empty strings.
     */
    private fun applyStatusMetadata(status: JSONObject) {
        val activationType = if (status.isNull("activation_type")) {
            null
        } else {
            status.getString("activation_type").also {
                require(it in setOf("trial", "single", "controlled"))
            }
        }
        val resellerDisplayName = status.nullableString("reseller_display_name")
        val resellerWhatsapp = status.nullableString("reseller_whatsapp")
        val clientDisplayName = status.nullableString("client_display_name")
        // Replies from the two smaller key sets have no display_timezone, so the fixed default
        // zone is stored for them.
        val displayTimezone = if (status.has("display_timezone")) {
            status.getString("display_timezone").also(::requireValidTimezone)
        } else {
            "America/Sao_Paulo"
        }
        // Reseller and client names are allowed only for an active single or controlled
        // activation. In any other case all three must be null, so a trial reply carrying a
        // reseller name fails.
        val activeResellerMetadata = status.getString("activation_status") == "active" &&
            activationType in setOf("single", "controlled")
        require(
            activeResellerMetadata ||
            (resellerDisplayName == null && resellerWhatsapp == null && clientDisplayName == null)
        )
        if (resellerDisplayName != null) {
            // Names must already be trimmed, be 1 to 120 characters long, and contain no control
            // characters. " Ana" is rejected for its leading space.
            require(
                resellerDisplayName == resellerDisplayName.trim() &&
                    resellerDisplayName.length in 1..120 &&
                    resellerDisplayName.none(Character::isISOControl)
            )
        }
        // The reseller contact must be 7 to 12 ASCII digits, with no plus sign or separators.
        if (resellerWhatsapp != null) require(resellerWhatsapp.matches(WHATSAPP_PATTERN))
        if (clientDisplayName != null) {
            require(
                clientDisplayName == clientDisplayName.trim() &&
                    clientDisplayName.length in 1..120 &&
                    clientDisplayName.none(Character::isISOControl)
            )
        }
        store.update {
            it.copy(
                shortCode = status.getString("short_code"),
                activationType = activationType,
                resellerDisplayName = resellerDisplayName.orEmpty(),
                resellerWhatsapp = resellerWhatsapp.orEmpty(),
                clientDisplayName = clientDisplayName.orEmpty(),
                displayTimezone = displayTimezone,
            )
        }
    }

    private fun requireValidTimezone(value: String) {
        require(value.length in 1..64)
        // TimeZone.getTimeZone returns GMT for unknown ids, so a result of GMT means the id was
        // not recognised unless the input was literally "GMT". For example, "Mars/Base" maps to
        // GMT and is rejected.
        val zone = TimeZone.getTimeZone(value)
        require(value == "GMT" || zone.id != "GMT")
    }

    private fun JSONObject.nullableString(name: String): String? =
        if (!has(name) || isNull(name)) null else getString(name)

    /**
     * Checks run in order, so a reason containing both "tls" and "network" is classified as TLS.
     */
    private fun classify(reason: String): GateFailureKind = when {
        reason.contains("tls", ignoreCase = true) -> GateFailureKind.TLS
        reason.contains("signature", ignoreCase = true) -> GateFailureKind.SIGNATURE
        reason.contains("network", ignoreCase = true) -> GateFailureKind.NETWORK
        else -> GateFailureKind.SERVER
    }

    /**
     * Walks the cause chain, and the first matching link decides the kind. An IOException wrapping
     * an SSLException gives TLS. A ConfigurationException without "TLS" in its message keeps
     * walking. A null or unmatched chain gives SERVER.
     */
    private fun classify(throwable: Throwable?): GateFailureKind {
        var current = throwable
        while (current != null) {
            when (current) {
                is ActivationCrypto.SignatureVerificationException -> {
                    return GateFailureKind.SIGNATURE
                }
                is SecureHttpClient.TemporalTlsException,
                is SSLException -> return GateFailureKind.TLS
                is SecureHttpClient.ConfigurationException -> {
                    val message = current.message.orEmpty()
                    if (message.contains("TLS", ignoreCase = true)) return GateFailureKind.TLS
                }
                is SecureHttpClient.NetworkException -> return GateFailureKind.NETWORK
                is GeneralSecurityException -> return GateFailureKind.SIGNATURE
            }
            current = current.cause
        }
        return GateFailureKind.SERVER
    }

    private fun requireExactFields(value: JSONObject, expected: Set<String>) {
        // Extra or missing keys both fail, so the reply must carry exactly the expected set.
        require(value.keys().asSequence().toSet() == expected)
    }

    /**
     * Accepts exactly 9, 11 or 13 keys, matching the three cumulative field sets below.
     */
    private fun requireStatusFields(value: JSONObject) {
        val fields = value.keys().asSequence().toSet()
        require(
            fields == LEGACY_STATUS_RESPONSE_FIELDS ||
            fields == RESELLER_STATUS_RESPONSE_FIELDS ||
            fields == STATUS_RESPONSE_FIELDS
        )
    }

    companion object {
        private const val TAG = "ReUseActivationGate"
        private const val DEVICE_STATUS_PATH = "/api/v1/device/status"
        private const val RELEASE_PATH = "/api/v1/release/required"
        private const val LICENSE_PATH = "/api/v1/license/refresh"
        private const val INTEGRITY_PROTOCOL_MIN_VERSION_CODE = 732
        /**
         * Eight characters from an alphabet without I, O, 0 or 1.
         */
        private val SHORT_CODE_PATTERN = Regex("^[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{8}$")
        private val WHATSAPP_PATTERN = Regex("^[0-9]{7,12}$")
        private val LEGACY_STATUS_RESPONSE_FIELDS = setOf(
            "v", "device_status", "revocation_epoch", "short_code",
            "activation_status", "activation_type", "trial_eligible",
            "required_app_version_code", "server_time_ms",
        )
        private val RESELLER_STATUS_RESPONSE_FIELDS = LEGACY_STATUS_RESPONSE_FIELDS +
            setOf("reseller_display_name", "reseller_whatsapp")
        private val STATUS_RESPONSE_FIELDS = RESELLER_STATUS_RESPONSE_FIELDS +
            setOf("client_display_name", "display_timezone")
        private val RELEASE_RESPONSE_FIELDS = setOf("v", "required", "manifest")
        private val INTEGRITY_RELEASE_RESPONSE_FIELDS = RELEASE_RESPONSE_FIELDS + "current_manifest"
    }
}

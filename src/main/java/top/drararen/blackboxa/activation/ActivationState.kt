/*
 * Holds the device's activation record as one immutable value and converts it to and from a
 * versioned JSON object. toJson writes every field under a snake_case key, plus "v": 1. fromJson
 * accepts only version 1 and reads most keys with strict getters, so a missing key there aborts
 * the whole load. The optional keys fall back to defaults. The two nullable fields travel as JSON
 * null, so they round-trip as null instead of as a placeholder value.
 */
package top.drararen.blackboxa.activation

import org.json.JSONObject

/**
 * Every property has a default, so ActivationState() is an empty record. That record is
 * unprovisioned, with authorizationStatus "connection_required" and the default display timezone.
 */
data class ActivationState(
    val deviceId: String = "",
    val shortCode: String = "",
    val token: String = "",
    val deviceToServerKid: String = "",
    val serverToDeviceKid: String = "",
    val outboundSequence: Long = 0,
    val inboundSequence: Long = 0,
    val trustedServerTimeMs: Long = 0,
    val trustedElapsedMs: Long = 0,
    val trustedBootId: String = "",
    val maxTrustedTimeMs: Long = 0,
    val signedTimePayload: String = "",
    val leasePayload: String = "",
    val leaseSignature: String = "",
    val leaseCounter: Long = 0,
    val revocationEpoch: Long = 0,
    val leaseJti: String = "",
    val authorizationStatus: String = "connection_required",
    // Display metadata; activationType and entitlementExpiresAtMs are stored as JSON null when absent.
    val activationType: String? = null,
    val resellerDisplayName: String = "",
    val resellerWhatsapp: String = "",
    val clientDisplayName: String = "",
    val displayTimezone: String = DEFAULT_DISPLAY_TIMEZONE,
    val offlineUntilMs: Long = 0,
    val entitlementExpiresAtMs: Long? = null,
    val requiredAppVersionCode: Long = 0,
    val gateGrantedBootId: String = "",
    val gateGrantedElapsedMs: Long = 0,
    val pendingBootstrapDeviceId: String = "",
    val pendingBootstrapEnvelope: String = "",
    val pendingBootstrapAppVersionCode: Int = 0
) {
    /**
     * True only when deviceId, token and both key ids are non-empty. shortCode and the lease
     * fields are not checked, so a record can count as provisioned without a lease.
     */
    val isProvisioned: Boolean
        get() = deviceId.isNotEmpty() && token.isNotEmpty() &&
            deviceToServerKid.isNotEmpty() && serverToDeviceKid.isNotEmpty()

    /**
     * Null fields are written as JSONObject.NULL because org.json drops a key whose value is put
     * as plain null. That keeps activation_type and entitlement_expires_at_ms present in every
     * output.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("v", 1)
            .put("device_id", deviceId)
            .put("short_code", shortCode)
            .put("token", token)
            .put("device_to_server_kid", deviceToServerKid)
            .put("server_to_device_kid", serverToDeviceKid)
            .put("outbound_sequence", outboundSequence)
            .put("inbound_sequence", inboundSequence)
            .put("trusted_server_time_ms", trustedServerTimeMs)
            .put("trusted_elapsed_ms", trustedElapsedMs)
            .put("trusted_boot_id", trustedBootId)
            .put("max_trusted_time_ms", maxTrustedTimeMs)
            .put("signed_time_payload", signedTimePayload)
            .put("lease_payload", leasePayload)
            .put("lease_signature", leaseSignature)
            .put("lease_counter", leaseCounter)
            .put("revocation_epoch", revocationEpoch)
            .put("lease_jti", leaseJti)
            .put("authorization_status", authorizationStatus)
            .put("activation_type", activationType ?: JSONObject.NULL)
            .put("reseller_display_name", resellerDisplayName)
            .put("reseller_whatsapp", resellerWhatsapp)
            .put("client_display_name", clientDisplayName)
            .put("display_timezone", displayTimezone)
            .put("offline_until_ms", offlineUntilMs)
            .put("entitlement_expires_at_ms", entitlementExpiresAtMs ?: JSONObject.NULL)
            .put("required_app_version_code", requiredAppVersionCode)
            .put("gate_granted_boot_id", gateGrantedBootId)
            .put("gate_granted_elapsed_ms", gateGrantedElapsedMs)
            .put("pending_bootstrap_device_id", pendingBootstrapDeviceId)
            .put("pending_bootstrap_envelope", pendingBootstrapEnvelope)
            .put("pending_bootstrap_app_version_code", pendingBootstrapAppVersionCode)

    /**
     * Holds the parser and the shared timezone default, so the constructor and fromJson fall back
     * to the same zone.
     */
    companion object {
        // Used both as the constructor default and as the fallback when a stored object lacks
        // display_timezone.
        const val DEFAULT_DISPLAY_TIMEZONE = "America/Sao_Paulo"
        // Throws JSONException when a key read with get* is missing or can't be converted. The
        // opt* keys instead become "" or 0, or the default timezone, so older records without
        // those keys still load.
        fun fromJson(json: JSONObject): ActivationState {
            // A missing "v" throws JSONException. A value other than 1, for example 2, fails
            // require with IllegalArgumentException, before any field is read.
            require(json.getInt("v") == 1)
            // Strict keys include both sequence counters, the trusted-time fields, the lease
            // fields and the gate fields. Lenient keys are short_code, the display names,
            // reseller_whatsapp, display_timezone and the three pending_bootstrap_* keys.
            return ActivationState(
                deviceId = json.getString("device_id"),
                shortCode = json.optString("short_code"),
                token = json.getString("token"),
                deviceToServerKid = json.getString("device_to_server_kid"),
                serverToDeviceKid = json.getString("server_to_device_kid"),
                outboundSequence = json.getLong("outbound_sequence"),
                inboundSequence = json.getLong("inbound_sequence"),
                trustedServerTimeMs = json.getLong("trusted_server_time_ms"),
                trustedElapsedMs = json.getLong("trusted_elapsed_ms"),
                trustedBootId = json.getString("trusted_boot_id"),
                maxTrustedTimeMs = json.getLong("max_trusted_time_ms"),
                signedTimePayload = json.getString("signed_time_payload"),
                leasePayload = json.getString("lease_payload"),
                leaseSignature = json.getString("lease_signature"),
                leaseCounter = json.getLong("lease_counter"),
                revocationEpoch = json.getLong("revocation_epoch"),
                leaseJti = json.getString("lease_jti"),
                authorizationStatus = json.getString("authorization_status"),
                activationType = json.optStringOrNull("activation_type"),
                resellerDisplayName = json.optString("reseller_display_name"),
                resellerWhatsapp = json.optString("reseller_whatsapp"),
                clientDisplayName = json.optString("client_display_name"),
                displayTimezone = json.optString(
                    "display_timezone",
                    DEFAULT_DISPLAY_TIMEZONE
                ),
                offlineUntilMs = json.getLong("offline_until_ms"),
                entitlementExpiresAtMs = json.optLongOrNull("entitlement_expires_at_ms"),
                requiredAppVersionCode = json.getLong("required_app_version_code"),
                gateGrantedBootId = json.getString("gate_granted_boot_id"),
                gateGrantedElapsedMs = json.getLong("gate_granted_elapsed_ms"),
                pendingBootstrapDeviceId = json.optString("pending_bootstrap_device_id"),
                pendingBootstrapEnvelope = json.optString("pending_bootstrap_envelope"),
                pendingBootstrapAppVersionCode = json.optInt("pending_bootstrap_app_version_code")
            )
        }

        // isNull is true for both an absent key and JSON null, so both yield null. A present value
        // that is not numeric still throws from getLong.
        private fun JSONObject.optLongOrNull(name: String): Long? =
            if (isNull(name)) null else getLong(name)

        // Returns null when the key is absent or holds JSON null. Otherwise it returns the value
        // from getString.
        private fun JSONObject.optStringOrNull(name: String): String? =
            if (isNull(name) || !has(name)) null else getString(name)
    }
}

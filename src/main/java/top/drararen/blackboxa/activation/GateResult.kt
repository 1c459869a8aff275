/*
 * Lists every outcome an activation gate can report: Granted is the only success, and each failure
 * case carries the data a caller needs to react, such as clock readings, short codes or an update
 * manifest.
 */
package top.drararen.blackboxa.activation

import org.json.JSONObject

sealed class GateResult {
    object Granted : GateResult()

    object IntegrityError : GateResult()

    data class IncorrectClock(
        val localTimeMs: Long,
        val trustedTimeMs: Long
    ) : GateResult()

    data class IdentityError(
        val reason: String
    ) : GateResult()

    /**
     * The short code is optional here, while ActivationRequired always requires one.
     */
    data class ConnectionRequired(
        val kind: GateFailureKind,
        val shortCode: String? = null
    ) : GateResult()

    data class ActivationRequired(
        val shortCode: String,
        val trialEligible: Boolean
    ) : GateResult()

    data class UpdateRequired(
        val manifest: JSONObject
    ) : GateResult()

    data class ReprovisionRequired(
        val reason: String
    ) : GateResult()

    /**
     * Both shortCode and expiresAtMs default to null, so a block can be reported without a code or
     * an end time.
     */
    data class Blocked(
        val reason: String,
        val shortCode: String? = null,
        val expiresAtMs: Long? = null
    ) : GateResult()

    data class ActionRejected(
        val action: GateAction,
        val reason: String,
        val shortCode: String? = null
    ) : GateResult()
}

/*
 * Builds the activation text shown to the user from a stored activation state. fromState filters
 * that state so that reseller and client data survive only for an active paid activation, and
 * short code, type and expiry survive only while active. Every value must also pass its format
 * check, or it falls back to the default title or null. subtitle then joins the surviving values
 * into display lines.
 */
package top.drararen.blackboxa.activation

import android.content.Context

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import top.drararen.blackboxa.R

data class ActivationBranding(
    val title: String,
    val resellerWhatsapp: String?,
    val clientDisplayName: String?,
    val shortCode: String?,
    val activationType: String?,
    val entitlementExpiresAtMs: Long?,
    val displayTimezone: String
) {
    /**
     * Builds a wa.me chat link from the stored number, or returns null when there is no number.
     */
    val resellerUrl: String?
        get() = resellerWhatsapp?.let { "https://wa.me/$it" }

    /**
     * Adds lines in a fixed order: a greeting only for paid types that have a client name, an
     * expiry line only for trial or controlled types that have an expiry, then the short code. For
     * example, a single activation with a name and no expiry gives one line. Returns null rather
     * than an empty string when nothing applies.
     */
    fun subtitle(context: Context): String? {
        val lines = ArrayList<String>()
        if (activationType in PAID_ACTIVATION_TYPES) {
            clientDisplayName?.let {
                lines += context.getString(R.string.activation_client_greeting, it)
            }
        }
        val expiry = entitlementExpiresAtMs?.let(::formatExpiry)
        if (activationType == "trial" && expiry != null) {
            lines += context.getString(R.string.activation_trial_expiry, expiry)
        } else if (activationType == "controlled" && expiry != null) {
            lines += context.getString(R.string.activation_plan_expiry, expiry)
        }
        shortCode?.let { lines += context.getString(R.string.activation_short_code, it) }
        return lines.takeIf { it.isNotEmpty() }?.joinToString("\n")
    }

    internal fun formatExpiry(timestampMs: Long): String {
        // Formats the instant in the configured display timezone.
        val formatter = SimpleDateFormat(
            "dd-MM-yyyy HH:mm",
            Locale.ROOT
        )
        formatter.isLenient = false
        formatter.timeZone = TimeZone.getTimeZone(displayTimezone)
        return formatter.format(Date(timestampMs))
    }

    companion object {
        private const val DEFAULT_DISPLAY_TIMEZONE = "America/Sao_Paulo"
        private val WHATSAPP_PATTERN = Regex("^[0-9]{7,12}$")
        private val SHORT_CODE_PATTERN = Regex("^[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{8}$")
        private val PAID_ACTIVATION_TYPES = setOf("single", "controlled")
        // TimeZone retains unknown identifiers as GMT, so accept only the GMT
        // token itself rather than every other string normalized to GMT.
        private val TIMEZONE_PATTERN =
            Regex("^[A-Za-z0-9_+./-]{1,64}$")

        fun load(context: Context, defaultTitle: String): ActivationBranding {
            // A store that fails to load is treated like no state, which gives the default title
            // and no activation details.
            val state = runCatching { ActivationStateStore(context).load() }.getOrNull()
            return fromState(state, defaultTitle)
        }

        internal fun fromState(
            state: ActivationState?,
            defaultTitle: String
        ): ActivationBranding {
            val active = state?.authorizationStatus == "active"
            // Trial activations are active but not paid, so they keep short code, type and expiry
            // but get the default title and no reseller or client data.
            val paidActivation = active && state?.activationType in PAID_ACTIVATION_TYPES
            return ActivationBranding(
                title = if (paidActivation) {
                    state?.resellerDisplayName?.trim()?.takeIf { it.isPlainText(120) } ?: defaultTitle
                } else {
                    defaultTitle
                },
                resellerWhatsapp = if (paidActivation) {
                    state?.resellerWhatsapp?.takeIf { it.matches(WHATSAPP_PATTERN) }
                } else {
                    null
                },
                clientDisplayName = if (paidActivation) {
                    state?.clientDisplayName?.trim()?.takeIf { it.isPlainText(120) }
                } else {
                    null
                },
                shortCode = if (active) state?.shortCode?.takeIf { it.matches(SHORT_CODE_PATTERN) } else null,
                activationType = if (active) state?.activationType else null,
                entitlementExpiresAtMs = if (active) state?.entitlementExpiresAtMs else null,
                displayTimezone = state?.displayTimezone
                    ?.takeIf { it.isValidTimezone() }
                    ?: DEFAULT_DISPLAY_TIMEZONE
            )
        }

        /**
         * Rejects empty strings, strings longer than maxLength, and any string containing a
         * control character such as a newline or tab.
         */
        private fun String.isPlainText(maxLength: Int): Boolean =
            isNotEmpty() && length <= maxLength && none { it.isISOControl() }

        /**
         * For example, an identifier like "Mars/Base" passes the character pattern but resolves to
         * GMT and is rejected, while "GMT" itself is kept.
         */
        private fun String.isValidTimezone(): Boolean {
            if (!matches(TIMEZONE_PATTERN)) return false
            val timezone = TimeZone.getTimeZone(this)
            return this == "GMT" || timezone.id != "GMT"
        }
    }
}

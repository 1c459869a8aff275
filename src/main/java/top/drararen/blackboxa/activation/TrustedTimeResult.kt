/*
 * Outcome of a trusted time check: accepted time with drift, a wrong local clock, or a failure
 * reason.
 */
package top.drararen.blackboxa.activation

sealed class TrustedTimeResult {
    data class Accepted(val serverTimeMs: Long, val driftMs: Long) : TrustedTimeResult()
    data class IncorrectClock(val localTimeMs: Long, val trustedTimeMs: Long) : TrustedTimeResult()
    data class Failure(val reason: String) : TrustedTimeResult()
}

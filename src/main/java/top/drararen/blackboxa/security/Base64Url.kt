package top.drararen.blackboxa.security

import android.util.Base64

object Base64Url {

    private const val FLAGS = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP

    fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, FLAGS)

    fun decode(value: String): ByteArray {
        // Only the URL-safe alphabet passes, so empty input, '=' padding and whitespace are
        // rejected before decoding.
        require(value.matches(Regex("^[A-Za-z0-9_-]+$"))) { "Invalid Base64URL value" }
        val decoded = Base64.decode(value, FLAGS)
        // Reject non-canonical encodings by requiring an exact round trip
        require(encode(decoded) == value) { "Invalid Base64URL encoding" }
        return decoded
    }
}

/*
 * Holds an HTTP response's status code, raw body bytes and optional content type.
 */
package top.drararen.blackboxa.activation

internal data class HttpResult(
    val status: Int,
    val body: ByteArray,
    val contentType: String?
)

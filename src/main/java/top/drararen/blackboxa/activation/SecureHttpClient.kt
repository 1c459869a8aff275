/*
 * Sends the app's HTTP requests under fixed host rules and streams APK downloads to disk. Each
 * public entry point first checks the URL against a configured base. Most requests then go through
 * the shared OkHttp client via request. Cleartext time posts below API 24 instead use a
 * hand-written HTTP/1.1 exchange on a raw socket, built from connectLegacySocket and the read
 * helpers. Every path caps how much it reads from the server, and transport and TLS failures are
 * mapped into the nested exception types, with certificate-validity failures checked before pin
 * failures. Downloads count bytes against an expected size and report progress as they write.
 */
package top.drararen.blackboxa.activation

import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import top.drararen.blackboxa.network.ReuseApiHttpClient
import top.drararen.blackboxa.network.ReuseDnsManager

/**
 * Holds no state, so one instance can serve any number of calls; every limit and pattern lives in
 * the companion object.
 */
internal class SecureHttpClient {
    /**
     * Wraps any transport failure that is not a policy, TLS-validity or pin failure. Non-IO causes
     * are first wrapped in an IOException, except on the legacy socket path, which wraps them
     * directly.
     */
    class NetworkException(cause: Throwable) : Exception(cause)
    /**
     * Raised when a certificate expired or not-yet-valid exception, or a handshake message about
     * validity, appears anywhere in the cause chain.
     */
    class TemporalTlsException(cause: Throwable) : Exception(cause)
    /**
     * Covers policy rejections: a disallowed protocol or host, an oversized response, a malformed
     * legacy response, or a failed pin check.
     */
    class ConfigurationException(message: String) : Exception(message)
    class DownloadProtocolException(message: String) : Exception(message)
    class IncompleteDownloadException(message: String) : Exception(message)

    /**
     * Only HTTPS to the fixed API base is used here, because request is called with
     * allowRestrictedHttp false. The path is appended as given and the bearer token is optional.
     */
    fun postApi(path: String, body: ByteArray, bearerToken: String? = null): HttpResult {
        val base = "https://api.vendor.example".trimEnd(*charArrayOf())
        return request(
            url = URL(base + path),
            method = "POST",
            body = body,
            bearerToken = bearerToken,
            allowRestrictedHttp = false
        )
    }

    fun postTimeHttps(baseUrl: String, path: String, body: ByteArray): HttpResult {
        // baseUrl must equal one of the configured HTTPS bases exactly as text, so a trailing
        // slash or a different letter case fails the require and throws IllegalArgumentException
        // before any network call.
        require(baseUrl in configuredBases("https://api.vendor.example", "https"))
        return request(URL(baseUrl.trimEnd(*charArrayOf()) + path), "POST", body, null, false)
    }

    /**
     * Cleartext is limited to the configured time host; no bearer token is sent.
     */
    fun postTimeHttp(baseUrl: String, path: String, body: ByteArray): HttpResult {
        // The cleartext base must be one of the configured http bases. request checks host and
        // port again, and the legacy path checks the endpoint path again.
        require(baseUrl in configuredBases("http://time.vendor.example", "http"))
        val url = URL(baseUrl.trimEnd(*charArrayOf()) + path)
        // From API 24 the request goes through OkHttp with cleartext permitted; below that it uses
        // the socket implementation.
        return if (Build.VERSION.SDK_INT >= 24) {
            request(url, "POST", body, null, true)
        } else {
            // Below API 24 the request is sent as a plain HTTP/1.1 POST over a raw socket.
            requestLegacyRestrictedHttp(url, body)
        }
    }

    /**
     * Only scheme, host and effective port are compared, so any path or query on the API host is
     * accepted. For example, an https URL on the same host with no port gives 443 on both sides.
     */
    fun getApi(url: String, bearerToken: String): HttpResult {
        val expected = URL("https://api.vendor.example")
        val parsed = URL(url)
        require(
            parsed.protocol == "https" &&
                parsed.host == expected.host &&
                parsed.effectivePort() == expected.effectivePort()
        )
        // For GET, request sets the Accept header to the APK type and sends no body.
        return request(parsed, "GET", null, bearerToken, false)
    }

    fun downloadApi(
        urlValue: String,
        bearerToken: String,
        target: File,
        expectedSize: Long,
        onProgress: (Long, Long) -> Unit
    ) {
        // The require sits outside the try, so a bad URL surfaces as IllegalArgumentException and
        // not as one of the nested types.
        val url = URL(urlValue)
        val expectedHost = URL("https://api.vendor.example").host
        require(url.protocol == "https" && url.host == expectedHost)
        target.parentFile?.mkdirs()
        // A partial file left by an earlier failed call is kept and used for resuming, because
        // this method never deletes the target.
        val existing = target.takeIf { it.isFile }?.length() ?: 0L

        try {
            val builder = Request.Builder()
                .url(urlValue)
                .header("Authorization", "Bearer $bearerToken")
                .header("Accept", "application/vnd.android.package-archive")
                .header("Accept-Encoding", "identity")
            // A resumed range is validated below. A server that ignores Range and sends 200 must
            // overwrite the partial file; appending there would corrupt the APK.
            if (existing in 1 until expectedSize) builder.header("Range", "bytes=$existing-")
            val request = builder.get().build()
            // The response is closed by use on every path, including when an exception is thrown.
            ReuseApiHttpClient.client(TIMEOUT_MS, longRunningDownload = true).newCall(request).execute().use { response ->
                if (response.code != 200 && response.code != 206) throw DownloadProtocolException("Unexpected APK download status")
                // A 206 is only valid if a Range header was sent, which requires existing to be at
                // least 1.
                if (response.code == 206 && existing <= 0) throw DownloadProtocolException("Unexpected partial APK response")
                val append = response.code == 206 && existing > 0
                if (response.code == 206) {
                    val match = CONTENT_RANGE.matchEntire(response.header("Content-Range").orEmpty())
                        ?: throw DownloadProtocolException("Invalid APK Content-Range")
                    val start = match.groupValues[1].toLong()
                    val end = match.groupValues[2].toLong()
                    val total = match.groupValues[3].toLong()
                    // Example: existing 1000 and expectedSize 5000 send "Range: bytes=1000-"; the
                    // server must answer "bytes 1000-4999/5000". A start other than 1000 or a
                    // total other than 5000 is rejected before anything is written.
                    if (start != existing || end < start || end >= total || total != expectedSize) {
                        throw DownloadProtocolException("Mismatched APK Content-Range")
                    }
                }
                val body = response.body ?: throw IncompleteDownloadException("APK download returned no body")
                // On 200 the count restarts at zero, and FileOutputStream with append false
                // truncates the partial file.
                var written = if (append) existing else 0L
                FileOutputStream(target, append).use { output ->
                    body.byteStream().use { input ->
                        val buffer = ByteArray(65_536)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            written += count
                            // The limit is checked before the write, so the file never grows past
                            // expectedSize. For example, with 4990 written, a 65,536-byte read
                            // throws and leaves 4990 bytes on disk.
                            if (written > expectedSize) throw DownloadProtocolException("APK download exceeded the signed size")
                            output.write(buffer, 0, count)
                            onProgress(written, expectedSize)
                        }
                        // Forces the bytes to storage before the final size check, so a complete
                        // download is durable once the method returns.
                        output.fd.sync()
                    }
                }
                // A stream that ends early leaves the partial file in place for a later resumed
                // call.
                if (written != expectedSize) throw IncompleteDownloadException("APK download ended before the signed size")
            }
        } catch (e: Throwable) {
            // Protocol and incomplete errors pass through unchanged. A CancellationException is
            // not special-cased here, so it reaches the last branch and is wrapped in a
            // NetworkException.
            when {
                e is DownloadProtocolException || e is IncompleteDownloadException -> throw e
                e.isTemporalTlsFailure() -> throw TemporalTlsException(e)
                e is ConfigurationException -> throw e
                e.isPinningFailure() -> throw ConfigurationException("TLS pin validation failed")
                else -> throw NetworkException(e as? IOException ?: IOException("APK download failed", e))
            }
        }
    }

    /**
     * Downloads a public APK from the panel host; no Authorization header is added.
     */
    fun downloadPublicApk(
        urlValue: String,
        target: File,
        expectedSize: Long,
        onProgress: (Long, Long) -> Unit
    ) {
        // Only the panel host on its effective port is accepted, and the URL must have no query or
        // fragment.
        val expected = URL("https://panel.vendor.example")
        val url = URL(urlValue)
        require(url.protocol == "https" && url.host == expected.host &&
            url.effectivePort() == expected.effectivePort() &&
            url.query == null && url.ref == null &&
            url.path.matches(Regex(""))
        )
        target.parentFile?.mkdirs()
        // Always download from byte zero into an empty file.
        target.delete()
        try {
            val request = Request.Builder()
                .url(urlValue)
                .header("Accept", "application/vnd.android.package-archive")
                .header("Accept-Encoding", "identity")
                .get()
                .build()
            // Unlike downloadApi, this sends no Range or Authorization header and accepts only
            // status 200.
            ReuseApiHttpClient.client(TIMEOUT_MS, longRunningDownload = true).newCall(request).execute().use { response ->
                if (response.code != 200) throw DownloadProtocolException("Unexpected application download status")
                // contentLength is -1 when the server gives no length; the size check is skipped
                // then, and the byte count below enforces the limit.
                val advertised = response.body?.contentLength() ?: -1L
                var written = 0L
                if (advertised >= 0 && advertised != expectedSize) throw DownloadProtocolException("Mismatched application download size")
                val body = response.body ?: throw IncompleteDownloadException("Application download returned no body")
                FileOutputStream(target, false).use { output ->
                    body.byteStream().use { input ->
                        val buffer = ByteArray(65_536)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            written += count
                            if (written > expectedSize) throw DownloadProtocolException("Application download exceeded expected size")
                            output.write(buffer, 0, count)
                            onProgress(written, expectedSize)
                        }
                        output.fd.sync()
                    }
                }
                if (written != expectedSize) throw IncompleteDownloadException("Application download ended before expected size")
            }
        } catch (error: Throwable) {
            // The file is deleted on every failure, so a later call always starts from an empty
            // file.
            target.delete()
            // Cancellation is rethrown unchanged so the caller's coroutine or task sees it as
            // cancellation.
            if (error is CancellationException) throw error
            when {
                error is DownloadProtocolException || error is IncompleteDownloadException -> throw error
                error.isTemporalTlsFailure() -> throw TemporalTlsException(error)
                error is ConfigurationException -> throw error
                error.isPinningFailure() -> throw ConfigurationException("TLS pin validation failed")
                else -> throw NetworkException(error as? IOException ?: IOException("Application download failed", error))
            }
        }
    }

    private fun request(
        url: URL,
        method: String,
        body: ByteArray?,
        bearerToken: String?,
        allowRestrictedHttp: Boolean
    ): HttpResult {
        // Cleartext needs both the caller's permission flag and a host and port that match a
        // configured time base; otherwise the request fails before any connection is made.
        if (url.protocol == "http") {
            val matchesTimeHost = configuredBases("http://time.vendor.example", "http").map(::URL).any { base ->
                url.host == base.host && url.port == base.port
            }
            if (!allowRestrictedHttp || !matchesTimeHost) {
                throw ConfigurationException("Cleartext is restricted to the signed time host")
            }
        } else if (url.protocol != "https") {
            throw ConfigurationException("Unsupported network protocol")
        }
        try {
            val builder = Request.Builder()
                .url(url.toString())
                .header("Accept", if (method == "GET") "application/vnd.android.package-archive" else "application/json")
            bearerToken?.let { builder.header("Authorization", "Bearer $it") }
            if (method == "GET") {
                builder.get()
            } else {
                // The method is rejected inside the try; the ConfigurationException branch of the
                // catch then rethrows it unchanged.
                if (method != "POST") throw ConfigurationException("Unsupported HTTP method")
                // A null body for POST makes requireNotNull throw IllegalArgumentException, which
                // the catch wraps into a NetworkException.
                builder.post(requireNotNull(body).toRequestBody(JSON_MEDIA_TYPE))
            }
            // Any status code is returned to the caller; only transport, size and TLS failures
            // throw.
            ReuseApiHttpClient.client(TIMEOUT_MS).newCall(builder.build()).execute().use { response ->
                return HttpResult(
                    status = response.code,
                    body = response.readLimitedBody(),
                    contentType = response.body?.contentType()?.toString()
                )
            }
        } catch (e: Throwable) {
            // Validity is tested before pinning, so a chain holding both an expired certificate
            // and a pin failure becomes TemporalTlsException.
            when {
                e.isTemporalTlsFailure() -> throw TemporalTlsException(e)
                e is ConfigurationException -> throw e
                e.isPinningFailure() -> throw ConfigurationException("TLS pin validation failed")
                else -> throw NetworkException(e as? IOException ?: IOException("HTTP request failed", e))
            }
        }
    }

    private fun Response.readLimitedBody(): ByteArray {
        val body = body ?: return ByteArray(0)
        // An advertised length over MAX_RESPONSE_BYTES (2,097,152) is refused before reading. An
        // unknown length (-1) passes and is caught by the running sum below.
        if (body.contentLength() > MAX_RESPONSE_BYTES) throw ConfigurationException("Response is too large")
        body.byteStream().use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8_192)
            var sum = 0
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                sum += count
                // The sum is checked before the bytes are kept, so the buffer never holds more
                // than the limit.
                if (sum > MAX_RESPONSE_BYTES) throw ConfigurationException("Response is too large")
                output.write(buffer, 0, count)
            }
            return output.toByteArray()
        }
    }

    /**
     * Minimal HTTP/1.1 POST over a raw socket for devices below API 24. Redirects are not followed,
     * encoded responses are rejected, the connection is closed after one exchange and the response
     * body is limited to MAX_TIME_RESPONSE_BYTES.
     */
    private fun requestLegacyRestrictedHttp(url: URL, body: ByteArray): HttpResult {
        val allowed = configuredBases("http://time.vendor.example", "http").map(::URL)
        // Checks exactly one endpoint, with no query or fragment, on a configured time host and
        // effective port.
        if (!(allowed.any { base ->
                url.host == base.host && url.effectivePort() == base.effectivePort()
            } &&
                url.protocol == "http" &&
                url.path == "/api/time/v1" &&
                url.query == null &&
                url.ref == null)
        ) {
            throw ConfigurationException("Legacy cleartext is restricted to the signed time endpoint")
        }
        var socket: Socket? = null
        try {
            socket = connectLegacySocket(url.host, url.effectivePort())
            // The port is left out of the Host header only for 80. For example, a base on port
            // 8080 sends "Host: name:8080".
            val hostHeader = if (url.effectivePort() == 80) url.host else "${url.host}:${url.effectivePort()}"
            val headers = buildString {
                append("POST ").append(url.path).append(" HTTP/1.1\r\n")
                append("Host: ").append(hostHeader).append("\r\n")
                append("Accept: application/json\r\n")
                append("Content-Type: application/json\r\n")
                append("Content-Length: ").append(body.size).append("\r\n")
                // Connection: close lets the server end the body by closing the socket, which
                // readUntilEnd relies on.
                append("Connection: close\r\n\r\n")
            }.toByteArray(Charsets.ISO_8859_1)

            socket.getOutputStream().apply {
                write(headers)
                write(body)
                flush()
            }

            // Closing the buffered stream in use also closes the socket's input; the finally block
            // closes the socket again and ignores any error.
            return socket.getInputStream().buffered().use { input ->
                val statusLine = readHttpLine(input)
                val code = STATUS_LINE.matchEntire(statusLine)
                    ?.groupValues
                    ?.get(1)
                    ?.toIntOrNull()
                    ?: throw ConfigurationException("Invalid legacy HTTP status line")
                // The status line counts toward the header budget; line terminators are not
                // counted.
                val headerBytes = statusLine.length
                val headers = mutableMapOf<String, String>()
                var totalHeaderBytes = headerBytes
                while (true) {
                    val line = readHttpLine(input)
                    totalHeaderBytes += line.length
                    // The budget is checked before the blank-line test, so a final blank line that
                    // arrives after the budget is spent still fails.
                    if (totalHeaderBytes > MAX_HTTP_HEADER_BYTES) {
                        throw ConfigurationException("HTTP headers are too large")
                    }
                    if (line.isEmpty()) break
                    val separator = line.indexOf(':')
                    // Lines starting with whitespace are continuation lines and are rejected, as
                    // are lines with no name before the colon.
                    if (separator <= 0 || line.first().isWhitespace()) {
                        throw ConfigurationException("Invalid legacy HTTP header")
                    }
                    val name = line.substring(0, separator).trim().lowercase(java.util.Locale.ROOT)
                    // Names are lowercased first, so "Content-Length" and "content-length" count
                    // as duplicates and are rejected.
                    if (headers.put(name, line.substring(separator + 1).trim()) != null) {
                        throw ConfigurationException("Duplicate legacy HTTP header")
                    }
                }
                if (headers["content-encoding"]?.lowercase(java.util.Locale.ROOT).let {
                        it != null && it != "identity"
                    }
                ) {
                    throw ConfigurationException("Encoded legacy HTTP responses are not accepted")
                }
                // Chunked transfer takes precedence over Content-Length; with neither header, the
                // body runs until the server closes the connection, up to 2048 bytes.
                val bodyBytes = when {
                    headers["transfer-encoding"]?.equals("chunked", ignoreCase = true) == true ->
                        readChunkedBody(input)
                    headers.containsKey("content-length") -> {
                        val length = headers.getValue("content-length").toIntOrNull()
                            ?: throw ConfigurationException("Invalid HTTP Content-Length")
                        // A declared length must fit the 2048-byte time limit; negative values are
                        // refused too.
                        if (length !in 0..MAX_TIME_RESPONSE_BYTES) {
                            throw ConfigurationException("Time response is too large")
                        }
                        readExactly(input, length)
                    }
                    else -> readUntilEnd(input, MAX_TIME_RESPONSE_BYTES)
                }
                HttpResult(code, bodyBytes, headers["content-type"])
            }
        } catch (error: Throwable) {
            // Plain HTTP has no TLS to classify, so everything other than a policy rejection
            // becomes a NetworkException.
            if (error is ConfigurationException) throw error
            throw NetworkException(error)
        } finally {
            runCatching { socket?.close() }
        }
    }

    /**
     * Tries each resolved address in turn, using a finite connect and read timeout.
     */
    private fun connectLegacySocket(hostname: String, port: Int): Socket {
        var lastError: IOException? = null
        // Each resolved address is tried in order and the first that connects is returned; the
        // socket of each failed attempt is closed.
        for (address in ReuseDnsManager.resolve(hostname)) {
            val socket = Socket()
            try {
                // The read timeout is set before connecting, so every later read on the returned
                // socket also gives up after TIMEOUT_MS.
                socket.soTimeout = TIMEOUT_MS
                socket.connect(InetSocketAddress(address, port), TIMEOUT_MS)
                return socket
            } catch (error: IOException) {
                lastError = error
                runCatching { socket.close() }
            }
        }
        // If every address failed, the last connect error is thrown; if DNS returned nothing, a
        // new IOException is thrown.
        throw lastError ?: IOException("DNS returned no usable address")
    }

    /**
     * Reads one byte at a time, so no bytes after the line are taken from the stream. A bare LF
     * also ends a line, and one trailing CR is removed.
     */
    private fun readHttpLine(input: InputStream): String {
        val output = ByteArrayOutputStream()
        // The size is checked before each read, so a line is accepted with at most 2048 bytes
        // before the LF, including any CR; a 2049th byte throws.
        while (output.size() <= MAX_HTTP_LINE_BYTES) {
            val value = input.read()
            if (value < 0) throw IOException("Unexpected end of HTTP headers")
            if (value == '\n'.code) {
                val bytes = output.toByteArray()
                val lineLength = if (bytes.lastOrNull() == '\r'.code.toByte()) {
                    bytes.size - 1
                } else {
                    bytes.size
                }
                return String(bytes, 0, lineLength, Charsets.ISO_8859_1)
            }
            output.write(value)
        }
        throw ConfigurationException("HTTP header line is too large")
    }

    private fun readChunkedBody(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        while (true) {
            // Chunk extensions after ';' are dropped and the size is parsed as hexadecimal; for
            // example, "1a;x=y" gives 26.
            val sizeToken = readHttpLine(input).substringBefore(';').trim()
            val size = sizeToken.toIntOrNull(16)
                ?: throw ConfigurationException("Invalid HTTP chunk size")
            // The running total is checked before reading the chunk. For example, chunks of 1000
            // and then 1100 bytes give 2100, which exceeds 2048 and throws.
            if (size < 0 || output.size() + size > MAX_TIME_RESPONSE_BYTES) {
                throw ConfigurationException("Time response is too large")
            }
            if (size == 0) {
                while (readHttpLine(input).isNotEmpty()) {
                    // Trailer lines are read and discarded.
                }
                return output.toByteArray()
            }
            output.write(readExactly(input, size))
            // Each chunk's data must be followed directly by an empty line.
            if (readHttpLine(input).isNotEmpty()) throw ConfigurationException("Invalid HTTP chunk terminator")
        }
    }

    private fun readExactly(input: InputStream, size: Int): ByteArray {
        val value = ByteArray(size)
        var offset = 0
        while (offset < size) {
            // read may return fewer bytes than asked for, so the loop keeps going until the buffer
            // is full or the stream ends early.
            val count = input.read(value, offset, size - offset)
            if (count < 0) throw IOException("Unexpected end of HTTP body")
            offset += count
        }
        return value
    }

    private fun readUntilEnd(input: InputStream, maximumBytes: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(1_024)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) return output.toByteArray()
            // The check comes before the write, so a read that would pass maximumBytes throws even
            // if the stream is about to end.
            if (output.size() + count > maximumBytes) throw ConfigurationException("Time response is too large")
            output.write(buffer, 0, count)
        }
    }

    /**
     * URL.port is -1 when no port is written, so this uses the scheme default (80 for http, 443
     * for https), letting explicit and implicit ports compare equal.
     */
    private fun URL.effectivePort(): Int = if (port >= 0) port else defaultPort

    /**
     * Walks the whole cause chain, because OkHttp and the platform often wrap the certificate
     * exception inside other exceptions.
     */
    private fun Throwable.isTemporalTlsFailure(): Boolean {
        var current: Throwable? = this
        while (current != null) {
            if (current is CertificateExpiredException || current is CertificateNotYetValidException) return true
            // Handshake exceptions are matched by message text, lowercased first so the match
            // ignores case.
            if (current is SSLHandshakeException &&
                current.message.orEmpty().lowercase(java.util.Locale.ROOT).let { message ->
                    "expired" in message || "not yet valid" in message || "validity" in message
                }
            ) return true
            current = current.cause
        }
        return false
    }

    /**
     * OkHttp's CertificatePinner reports a mismatch as an SSLPeerUnverifiedException whose message
     * mentions pinning, which this matches anywhere in the cause chain.
     */
    private fun Throwable.isPinningFailure(): Boolean {
        var current: Throwable? = this
        while (current != null) {
            if (current is SSLPeerUnverifiedException &&
                current.message.orEmpty().contains("pinning", ignoreCase = true)
            ) return true
            current = current.cause
        }
        return false
    }

    /**
     * Accepts a comma-separated list. Blanks and repeats are removed, and each base must use the
     * given protocol and have no path beyond "/", no query and no fragment.
     */
    private fun configuredBases(raw: String, protocol: String): List<String> {
        val bases = raw.split(',').map(String::trim).filter(String::isNotEmpty).distinct()
        // Between one and three distinct bases are required; otherwise require throws
        // IllegalArgumentException.
        require(bases.size in 1..3)
        require(bases.all { base ->
            val url = URL(base)
            url.protocol == protocol && url.path.removeSuffix("/").isEmpty() &&
                url.query == null && url.ref == null
        })
        return bases.map { it.trimEnd(*charArrayOf()) }
    }

    companion object {
        private val JSON_MEDIA_TYPE = "application/json".toMediaType()
        /**
         * Requires a numeric total, so a response with an unknown total ("*") fails the match.
         */
        private val CONTENT_RANGE = Regex("^bytes ([0-9]+)-([0-9]+)/([0-9]+)$")
        /**
         * Accepts HTTP/1.0 or 1.1 with a three-digit code and an optional reason phrase; group 1
         * is the code.
         */
        private val STATUS_LINE = Regex("^HTTP/1\\.[01] ([0-9]{3})(?: .*)?$")
        /**
         * Combined length of the status line and all header lines, without their terminators.
         */
        private const val MAX_HTTP_HEADER_BYTES = 8_192
        private const val MAX_HTTP_LINE_BYTES = 2_048
        // Upper bound for a legacy time response body, including chunked bodies.
        private const val MAX_TIME_RESPONSE_BYTES = 2_048
        /**
         * Used as both the connect and read timeout on legacy sockets, and passed to the shared
         * client for all other calls.
         */
        const val TIMEOUT_MS = 15_000
        /**
         * 2 MiB, which is 2,097,152 bytes; the cap on any response body read through request.
         */
        const val MAX_RESPONSE_BYTES = 2 * 1024 * 1024
    }
}

/*
 * Supplies OkHttpClients for API calls that resolve names through the provider chosen in
 * ReuseDnsManager and pin TLS certificates for the API hosts. The clients are cached per DNS
 * generation in one volatile ClientState. When the generation moves, the next call builds a new
 * request client and a new download client under a lock and shuts down the old pair. Both clients
 * refuse redirects and differ only in their call timeout.
 */
package top.drararen.blackboxa.network

import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient

object ReuseApiHttpClient {
    @Volatile
    private var state: ClientState? = null

    fun client(
        timeoutMs: Int,
        longRunningDownload: Boolean = false,
    ): OkHttpClient {
        val generation = ReuseDnsManager.currentGeneration()
        // This path takes no lock. A later caller's timeoutMs is ignored until the generation
        // changes, because the cached clients keep the timeout they were built with.
        state?.takeIf { it.generation == generation }?.let { cached ->
            return if (longRunningDownload) cached.downloadClient else cached.requestClient
        }
        return synchronized(this) {
            // Checks again under the lock, since another thread may have rebuilt the clients while
            // this one waited.
            state?.takeIf { it.generation == generation }?.let { cached ->
                return@synchronized if (longRunningDownload) cached.downloadClient else cached.requestClient
            }
            val previous = state
            val dns = ReuseDnsResolver(ReuseDnsManager.currentProvider())
            val builder =
                OkHttpClient.Builder()
                    .dns(dns)
                    .certificatePinner(certificatePinner())
                    .connectTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                    .writeTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .retryOnConnectionFailure(true)
            val requestClient =
                builder.callTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS).build()
            // build() takes a snapshot of the builder, so setting callTimeout to 0 (no overall
            // limit) here leaves requestClient with its bounded call timeout.
            val downloadClient = builder.callTimeout(0, TimeUnit.MILLISECONDS).build()
            // The new state is published before the old clients are shut down, so later callers
            // already see the new generation.
            state = ClientState(generation, requestClient, downloadClient)
            // Idle connections and running calls of the previous generation are dropped, so no
            // traffic continues on the old provider's resolution.
            previous?.requestClient?.connectionPool?.evictAll()
            previous?.requestClient?.dispatcher?.cancelAll()
            previous?.downloadClient?.connectionPool?.evictAll()
            previous?.downloadClient?.dispatcher?.cancelAll()
            if (longRunningDownload) downloadClient else requestClient
        }
    }

    private fun certificatePinner(): CertificatePinner {
        val pins =
            "sha256/U1AWACzBY+ov5A5xtWb0WqpB+MZsMZgC+0jSvE0wGd8=,sha256/kIdp6NNEd8wsugYyyIYFsi1ylMCED3hZbSR8ZFsa/A4="
                .split(',')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .map { pin -> if (pin.startsWith("sha256/")) pin else "sha256/$pin" }
                .distinct()
        // Throws IllegalStateException if parsing leaves no pins.
        check(pins.isNotEmpty()) { "TLS pins are not configured" }
        // The set drops duplicate hosts, such as the API host that configuredHttpsBases returns
        // again.
        val hosts =
            linkedSetOf<String>().apply {
                add(URL("https://api.service.example").host)
                add(URL("https://panel.service.example").host)
                configuredHttpsBases().forEach { base -> add(URL(base).host) }
            }
        val builder = CertificatePinner.Builder()
        // Each host gets every pin, so a connection to a listed host passes if its chain matches
        // any one of them.
        hosts.forEach { host -> builder.add(host, *pins.toTypedArray()) }
        return builder.build()
    }

    private fun configuredHttpsBases(): List<String> =
        "https://api.service.example"
            .split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()

    private data class ClientState(
        val generation: Long,
        val requestClient: OkHttpClient,
        val downloadClient: OkHttpClient,
    )
}

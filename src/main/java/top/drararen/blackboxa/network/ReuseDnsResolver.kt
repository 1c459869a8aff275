/*
 * Resolves hostnames for OkHttp through the selected provider's query backend and keeps a
 * per-provider, per-host cache. lookup first checks the cache, then any open provider-failure
 * window, and then runs the backend on a shared thread pool under a time budget. A provider
 * failure opens a 60-second window in which lookups go straight to system DNS. Every result is
 * deduplicated, ordered with IPv4 first and capped at 16 addresses. Provider results are cached
 * for their TTL, clamped to 15–300 seconds.
 */
package top.drararen.blackboxa.network

import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import okhttp3.Dns

class ReuseDnsResolver(
    private val provider: ReuseDnsProvider,
    private val fallbackToSystemOnProviderFailure: Boolean = true,
    private val backend: DnsQueryBackend = DnsJavaQueryBackend(),
    private val systemDns: Dns = Dns.SYSTEM,
    private val elapsedRealtimeMs: () -> Long = { System.nanoTime() / 1_000_000L },
    private val providerLookupBudgetMs: Long = PROVIDER_LOOKUP_BUDGET_MS
) : Dns {
    private data class CacheEntry(
        val addresses: List<InetAddress>,
        val expiresAtMs: Long
    )

    private data class CacheKey(
        val provider: ReuseDnsProvider,
        val hostname: String
    )

    // Volatile so that a failure window opened by one lookup thread is seen by all the others. It
    // is compared against the same clock as the cache expiry.
    @Volatile
    private var providerUnavailableUntilMs: Long = 0L

    private val cache = ConcurrentHashMap<CacheKey, CacheEntry>()

    override fun lookup(hostname: String): List<InetAddress> {
        if (hostname.isBlank()) {
            throw UnknownHostException("Empty hostname")
        }
        // SYSTEM skips the cache, the failure window and host normalisation.
        if (provider == ReuseDnsProvider.SYSTEM) {
            return lookupSystem(hostname)
        }

        val normalizedHost = hostname.trim().lowercase()
        val key = CacheKey(provider, normalizedHost)
        val nowMs = elapsedRealtimeMs()
        // Expired entries are not removed here; the next successful provider lookup overwrites
        // them.
        cache[key]?.takeIf { it.expiresAtMs > nowMs }?.let { return it.addresses }
        // Results from the system fallback are never cached, so each call during the window
        // queries system DNS again.
        if (providerUnavailableUntilMs > nowMs) {
            return lookupSystem(normalizedHost)
        }

        val result = try {
            lookupProviderWithinBudget(normalizedHost)
        } catch (error: DnsProviderUnavailableException) {
            if (!fallbackToSystemOnProviderFailure) throw error
            // The window is counted from the time taken before the query. After a 2.5 s timeout,
            // system DNS is therefore used for about 57.5 s more.
            providerUnavailableUntilMs = nowMs + PROVIDER_FAILURE_CACHE_MS
            return lookupSystem(normalizedHost)
        } catch (error: LinkageError) {
            if (!fallbackToSystemOnProviderFailure) {
                throw UnknownHostException("Selected DNS provider is unavailable").apply {
                    initCause(error)
                }
            }
            providerUnavailableUntilMs = nowMs + PROVIDER_FAILURE_CACHE_MS
            return lookupSystem(normalizedHost)
        }

        if (result.addresses.isEmpty()) {
            throw UnknownHostException("No DNS records for $normalizedHost")
        }
        val addresses = result.addresses.normalizeAddresses()
        if (addresses.isEmpty()) {
            throw UnknownHostException("No DNS records for $normalizedHost")
        }
        // For example, a TTL of 5 becomes 15 s, or 15,000 ms, and a TTL of 3,600 becomes 300,000
        // ms.
        val ttlMs = result.ttlSeconds
            .coerceIn(MIN_TTL_SECONDS, MAX_TTL_SECONDS) * 1000L
        cache[key] = CacheEntry(addresses, nowMs + ttlMs)
        return addresses
    }

    private fun lookupSystem(hostname: String): List<InetAddress> {
        val addresses = systemDns.lookup(hostname).normalizeAddresses()
        if (addresses.isEmpty()) throw UnknownHostException("No DNS records for $hostname")
        return addresses
    }

    private fun List<InetAddress>.normalizeAddresses(): List<InetAddress> {
        // The sort is stable, so IPv4 addresses move ahead of IPv6 while keeping their original
        // order within each group.
        return distinctBy { it.hostAddress }
            .sortedByDescending { it is Inet4Address }
            .take(MAX_ADDRESSES)
    }

    private fun lookupProviderWithinBudget(hostname: String): DnsQueryResult {
        // The budget starts when get is called. Queued tasks on the two shared threads therefore
        // spend part of it waiting.
        val future = PROVIDER_LOOKUP_EXECUTOR.submit(
            Callable { backend.lookup(hostname, provider) }
        )
        return try {
            future.get(providerLookupBudgetMs, TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            future.cancel(true)
            throw DnsProviderUnavailableException("Selected DNS provider timed out")
        } catch (_: InterruptedException) {
            future.cancel(true)
            Thread.currentThread().interrupt()
            throw DnsProviderUnavailableException("Selected DNS lookup was interrupted")
        } catch (error: ExecutionException) {
            // UnknownHostException and unchecked throwables are rethrown as they are. Only
            // LinkageError is caught again by lookup for system fallback; other checked causes
            // become provider-unavailable.
            when (val cause = error.cause ?: error) {
                is UnknownHostException -> throw cause
                is LinkageError -> throw cause
                is RuntimeException -> throw cause
                is Error -> throw cause
                else -> throw DnsProviderUnavailableException(
                    "Selected DNS provider failed: ${cause::class.java.simpleName}"
                )
            }
        }
    }

    companion object {
        private const val MAX_ADDRESSES = 16
        private const val MIN_TTL_SECONDS = 15L
        private const val MAX_TTL_SECONDS = 300L
        private const val PROVIDER_FAILURE_CACHE_MS = 60_000L
        private const val PROVIDER_LOOKUP_BUDGET_MS = 2_500L
        /**
         * This pool is shared by every resolver instance. Its daemon threads do not keep the JVM
         * running.
         */
        private val PROVIDER_LOOKUP_EXECUTOR: ExecutorService = Executors.newFixedThreadPool(2) { runnable ->
            Thread(runnable, "reuse-dns-provider").apply { isDaemon = true }
        }
    }
}

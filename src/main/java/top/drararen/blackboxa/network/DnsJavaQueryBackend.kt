/*
 * Resolves a hostname with dnsjava through the fixed resolver addresses of a non-system
 * ReuseDnsProvider and returns the addresses with a TTL. lookup queries A records through
 * lookupQuery, and queries AAAA only when the A query returns nothing. A TRY_AGAIN status, or a
 * runtime without java.lang.ClassValue, is thrown as DnsProviderUnavailableException. An answer
 * with no usable addresses is thrown as a plain UnknownHostException.
 */
package top.drararen.blackboxa.network

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.UnknownHostException
import java.time.Duration
import org.xbill.DNS.AAAARecord
import org.xbill.DNS.ARecord
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.SimpleResolver
import org.xbill.DNS.TextParseException
import org.xbill.DNS.Type

internal class DnsJavaQueryBackend : DnsQueryBackend {
    @Throws(UnknownHostException::class, TextParseException::class)
    override fun lookup(
        hostname: String,
        provider: ReuseDnsProvider,
    ): DnsQueryResult {
        // Passing SYSTEM fails with IllegalArgumentException before any network work.
        require(provider != ReuseDnsProvider.SYSTEM)
        if (!supportsDnsJavaRuntime()) {
            throw DnsProviderUnavailableException("Selected DNS provider is incompatible with this Android runtime")
        }
        val resolver =
            ExtendedResolver(
                provider.resolverAddresses.map { address ->
                    SimpleResolver(InetSocketAddress(parseIpv4Address(address), DNS_PORT)).apply {
                        setTimeout(Duration.ofMillis(RESOLVER_TIMEOUT_MS))
                    }
                },
            ).apply {
                // With load balancing off, the servers are tried in list order.
                setLoadBalance(false)
                setRetries(1)
                setTimeout(Duration.ofMillis(LOOKUP_TIMEOUT_MS))
            }
        val (ipv4Records, ipv4Result) = lookupQuery(hostname, resolver, Type.A)
        // Only TRY_AGAIN means no server answered. Other codes, such as HOST_NOT_FOUND, leave the
        // list empty and fall through to the AAAA query.
        if (ipv4Result == Lookup.TRY_AGAIN) {
            throw DnsProviderUnavailableException("Selected DNS provider did not respond")
        }
        // Falls back to AAAA only when no A records came back.
        val records =
            if (ipv4Records.isEmpty()) {
                val (ipv6Records, ipv6Result) = lookupQuery(hostname, resolver, Type.AAAA)
                if (ipv6Result == Lookup.TRY_AGAIN) {
                    throw DnsProviderUnavailableException("Selected DNS provider did not respond")
                }
                ipv6Records
            } else {
                ipv4Records
            }
        val addresses =
            records
                .mapNotNull { record ->
                    when (record) {
                        is ARecord -> record.address
                        is AAAARecord -> record.address
                        else -> null
                    }
                }
        if (addresses.isEmpty()) {
            throw UnknownHostException("No DNS records for $hostname")
        }
        // The TTL is the smallest one among the returned records: records with 300 and 120 give
        // 120.
        val ttlSeconds = records.minOfOrNull { it.ttl } ?: DEFAULT_TTL_SECONDS
        return DnsQueryResult(addresses = addresses, ttlSeconds = ttlSeconds)
    }

    private fun lookupQuery(
        hostname: String,
        resolver: ExtendedResolver,
        type: Int,
    ): Pair<List<Record>, Int> {
        val lookup =
            Lookup(hostname, type).apply {
                setResolver(resolver)
                // A null cache keeps this lookup's answers out of dnsjava's shared default cache.
                setCache(null)
                // An empty search path means the name is tried only as given, with no domain
                // suffixes appended.
                setSearchPath(*emptyArray<Name>())
            }
        val records = lookup.run()
        return (records ?: emptyArray()).toList() to lookup.result
    }

    private fun parseIpv4Address(value: String): InetAddress {
        val octets = value.split('.')
        require(octets.size == 4)
        return InetAddress.getByAddress(
            octets.map { octet ->
                Integer.parseInt(octet)
                    .also { number -> require(number in 0..255) }
                    .toByte()
            }.toByteArray(),
        )
    }

    // dnsjava needs java.lang.ClassValue at runtime; check that the class exists before using it.
    private fun supportsDnsJavaRuntime(): Boolean =
        runCatching {
            // With initialize=false, the class is only loaded and its static setup does not run. A
            // missing class counts as false.
            Class.forName("java.lang.ClassValue", false, javaClass.classLoader)
        }.isSuccess

    companion object {
        private const val DNS_PORT = 53

        /**
         * Each server gives up after 1750 ms, while 4000 ms bounds the whole ExtendedResolver
         * query.
         */
        private const val RESOLVER_TIMEOUT_MS = 1_750L

        private const val LOOKUP_TIMEOUT_MS = 4_000L

        private const val DEFAULT_TTL_SECONDS = 60L
    }
}

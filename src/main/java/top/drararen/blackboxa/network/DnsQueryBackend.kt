/*
 * Resolves a hostname through a chosen ReuseDnsProvider, failing with UnknownHostException or
 * TextParseException.
 */
package top.drararen.blackboxa.network

import java.net.UnknownHostException
import org.xbill.DNS.TextParseException

interface DnsQueryBackend {
    @Throws(UnknownHostException::class, TextParseException::class)
    fun lookup(
        hostname: String,
        provider: ReuseDnsProvider,
    ): DnsQueryResult
}

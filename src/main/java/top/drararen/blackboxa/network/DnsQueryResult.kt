/*
 * Resolved addresses together with their TTL in seconds.
 */
package top.drararen.blackboxa.network

import java.net.InetAddress

data class DnsQueryResult(
    val addresses: List<InetAddress>,
    val ttlSeconds: Long,
)

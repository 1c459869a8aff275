/*
 * Marks a provider failure, distinct from an ordinary UnknownHostException.
 */
package top.drararen.blackboxa.network

import java.net.UnknownHostException

class DnsProviderUnavailableException(message: String) : UnknownHostException(message)

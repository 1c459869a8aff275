/*
 * Tests ReuseDnsResolver with a fake provider backend, a fixed system resolver and a hand-driven
 * clock, counting how often each side is asked. The system resolver always answers IPv6, IPv4,
 * IPv4, which exposes ordering and deduplication. nowMs is advanced by hand to cross the cache and
 * fallback windows.
 */
package top.drararen.blackboxa.network

import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReuseDnsResolverTest {
    private val v4 = InetAddress.getByAddress("example.com", byteArrayOf(127, 0, 0, 2))
    /**
     * 16 bytes make this an IPv6 address; v4 has 4.
     */
    private val v6 = InetAddress.getByAddress("example.com", ByteArray(15) + 1)
    private val systemAsked = mutableListOf<String>()
    private val system = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> = listOf(v6, v4, v4).also { systemAsked += hostname }
    }
    private var providerAsked = 0
    private var nowMs = 0L

    /**
     * fallback decides whether a provider outage may fall back to the system resolver; the last
     * lambda is the clock in ms.
     */
    private fun resolver(provider: ReuseDnsProvider, answer: () -> DnsQueryResult, fallback: Boolean = true) =
        ReuseDnsResolver(
            provider,
            fallback,
            object : DnsQueryBackend {
                override fun lookup(hostname: String, provider: ReuseDnsProvider): DnsQueryResult {
                    providerAsked++
                    return answer()
                }
            },
            system,
            { nowMs },
        )

    @After
    fun systemDns() {
        // The chosen provider is saved app state that outlives a test, so it is put back to
        // system.
        ReuseDnsManager.setProvider(RuntimeEnvironment.getApplication(), "system")
    }

    @Test
    fun systemProviderAsksOnlySystemDnsAndPutsIpv4First() {
        val addresses = resolver(ReuseDnsProvider.SYSTEM, { error("provider asked") }).lookup("example.com")
        // Duplicates are dropped and IPv4 is placed before IPv6.
        assertEquals(listOf(v4, v6), addresses)
        assertEquals(0, providerAsked)
        // A blank hostname fails before any resolver is asked.
        assertThrows(UnknownHostException::class.java) { resolver(ReuseDnsProvider.SYSTEM, { error("") }).lookup(" ") }
    }

    @Test
    fun providerAnswersAreCachedForTheClampedTtl() {
        val dns = resolver(ReuseDnsProvider.CLOUDFLARE, { DnsQueryResult(listOf(v4), 5) })
        // Case and surrounding spaces are normalized, so these share one cache entry and one
        // provider query.
        dns.lookup("Example.com")
        dns.lookup(" example.com")
        assertEquals(1, providerAsked)
        // A 5 s TTL is held for 15 s: the answer is still cached at 14,999 ms and the provider is
        // asked again at 15,000.
        nowMs += 14_999
        dns.lookup("example.com")
        assertEquals(1, providerAsked)
        nowMs += 1
        dns.lookup("example.com")
        assertEquals(2, providerAsked)
        assertTrue(systemAsked.isEmpty())
    }

    @Test
    fun failingProviderFallsBackToSystemForAMinuteUnlessFallbackIsOff() {
        val dns = resolver(ReuseDnsProvider.GOOGLE, { throw DnsProviderUnavailableException("down") })
        assertEquals(listOf(v4, v6), dns.lookup("example.com"))
        // The outage is remembered, so the second lookup goes straight to system DNS without
        // asking the provider.
        dns.lookup("example.com")
        assertEquals(1, providerAsked)
        assertEquals(2, systemAsked.size)
        // After 60,000 ms the provider is tried again.
        nowMs += 60_000
        dns.lookup("example.com")
        assertEquals(2, providerAsked)

        val strict = resolver(ReuseDnsProvider.GOOGLE, { throw DnsProviderUnavailableException("down") }, fallback = false)
        assertThrows(DnsProviderUnavailableException::class.java) { strict.lookup("example.com") }
        // A provider's UnknownHostException is an answer rather than an outage, so system DNS does
        // not replace it.
        val unknown = resolver(ReuseDnsProvider.GOOGLE, { throw UnknownHostException("nx") })
        assertThrows(UnknownHostException::class.java) { unknown.lookup("example.com") }
    }

    @Test
    fun apiClientResolvesThroughTheSelectedProviderAndRebuildsWhenItChanges() {
        val app = RuntimeEnvironment.getApplication()
        ReuseDnsManager.setProvider(app, "system")
        val client = ReuseApiHttpClient.client(1_000)
        assertTrue(client.dns.lookup("localhost").all { it.isLoopbackAddress })
        // An unknown name is saved as Cloudflare and returned as such.
        assertEquals(ReuseDnsProvider.CLOUDFLARE, ReuseDnsManager.setProvider(app, "unknown"))
        // Changing the provider rebuilds the shared client instead of reusing the old instance.
        assertNotSame(client, ReuseApiHttpClient.client(1_000))
        assertEquals(ReuseDnsProvider.CLOUDFLARE, ReuseDnsManager.savedProvider(app))
    }
}

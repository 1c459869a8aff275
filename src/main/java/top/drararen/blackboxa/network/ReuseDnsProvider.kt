/*
 * Maps a stored preference string to a DNS provider and its resolver addresses. SYSTEM carries no
 * addresses, and any unknown preference resolves to DEFAULT.
 */
package top.drararen.blackboxa.network

enum class ReuseDnsProvider(
    val preferenceValue: String,
    internal val resolverAddresses: List<String>
) {
    SYSTEM("system", emptyList()),
    CLOUDFLARE("cloudflare", listOf("1.1.1.1", "1.0.0.1")),
    GOOGLE("google", listOf("8.8.8.8", "8.8.4.4")),
    OPENDNS("opendns", listOf("208.67.222.222", "208.67.220.220"));

    companion object {
        val DEFAULT: ReuseDnsProvider = CLOUDFLARE

        fun fromPreference(value: String?): ReuseDnsProvider {
            // A null or unrecognised value, such as a removed option, yields CLOUDFLARE.
            return entries.firstOrNull { it.preferenceValue == value } ?: DEFAULT
        }
    }
}

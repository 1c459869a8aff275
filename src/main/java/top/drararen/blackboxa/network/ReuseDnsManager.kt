/*
 * Holds the chosen DNS provider in memory, loaded once from private SharedPreferences. It also
 * keeps a generation counter that grows each time the provider is loaded or changed.
 * ReuseApiHttpClient compares this counter to decide when to rebuild its clients. Before
 * initialize runs, currentProvider reports DEFAULT at generation 0.
 */
package top.drararen.blackboxa.network

import android.content.Context
import java.net.InetAddress

object ReuseDnsManager {
    private const val PREFERENCES = "reuse_dns"
    private const val KEY_PROVIDER = "provider"

    @Volatile
    private var initialized = false

    @Volatile
    private var selectedProvider = ReuseDnsProvider.DEFAULT

    @Volatile
    private var generation = 0L

    fun initialize(context: Context) {
        // The check is repeated inside the lock, so only the first call reads preferences.
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            selectedProvider = readProvider(context.applicationContext)
            initialized = true
            // Bumping the counter rebuilds clients that were made before loading, under DEFAULT.
            generation += 1
        }
    }

    fun savedProvider(context: Context): ReuseDnsProvider {
        initialize(context)
        return selectedProvider
    }

    fun setProvider(
        context: Context,
        preferenceValue: String,
    ): ReuseDnsProvider {
        initialize(context)
        val provider = ReuseDnsProvider.fromPreference(preferenceValue)
        // apply() writes to disk in the background, while the in-memory provider below changes at
        // once.
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PROVIDER, provider.preferenceValue)
            .apply()
        synchronized(this) {
            // Selecting the current provider again leaves the generation alone, so the existing
            // clients and connections stay.
            if (selectedProvider != provider) {
                selectedProvider = provider
                generation += 1
            }
        }
        return provider
    }

    internal fun currentProvider(): ReuseDnsProvider = selectedProvider

    internal fun currentGeneration(): Long = generation

    internal fun resolve(hostname: String): List<InetAddress> {
        // A new resolver is made on each call, using the provider selected at that moment.
        return ReuseDnsResolver(selectedProvider).lookup(hostname)
    }

    private fun readProvider(context: Context): ReuseDnsProvider {
        val stored =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(KEY_PROVIDER, ReuseDnsProvider.DEFAULT.preferenceValue)
        return ReuseDnsProvider.fromPreference(stored)
    }
}

/*
 * Collects the host's device identity and boot id once, caches them in a volatile field, and
 * serves them through current().
 */
package top.drararen.blackboxa.activation

import android.content.Context
import android.util.Log
import top.drararen.blackboxa.security.DeviceIdentityCollector

internal object HostActivationSnapshot {
    private const val TAG = "ReUseActivation"

    @Volatile
    private var environment: HostActivationEnvironment? = null

    fun capture(context: Context): Boolean {
        // Fast path without locking; @Volatile makes a capture done on another thread visible
        // here.
        if (environment != null) return true
        return synchronized(this) {
            // The second check under the lock means only one of two racing callers collects.
            if (environment != null) {
                true
            } else {
                try {
                    environment = HostActivationEnvironment(
                        identity = DeviceIdentityCollector.collect(context),
                        bootId = BootIdentity.readRaw().also {
                            // A blank boot id fails here, is caught below, and leaves environment
                            // null so a later call can retry.
                            require(it.isNotBlank())
                        }
                    )
                    true
                } catch (error: Throwable) {
                    Log.w(TAG, "Unable to capture pre-hook host identity: ${error.javaClass.simpleName}")
                    false
                }
            }
        }
    }

    /**
     * Returns null until a capture has succeeded.
     */
    fun current(): HostActivationEnvironment? = environment
}

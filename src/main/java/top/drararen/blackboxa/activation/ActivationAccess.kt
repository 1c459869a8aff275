/*
 * Decides whether host access is granted by running three checks in order: the app certificate,
 * the current host snapshot, then the stored offline lease. The first failing check logs its
 * reason and returns false, and any exception thrown along the way also yields false.
 */
package top.drararen.blackboxa.activation

import android.content.Context
import android.util.Log

import top.drararen.blackboxa.security.DeviceIdentity

/** Checks app integrity and the stored offline lease before granting host access. */
object ActivationAccess {
    private const val TAG = "ReUseActivation"

    fun isGranted(context: Context): Boolean {
        return try {
            val appContext = context.applicationContext
            if (!AppIntegrityVerifier.hasOfficialCertificate(appContext)) {
                return denied("app_integrity")
            }
            val environment = HostActivationSnapshot.current() ?: return denied("host_identity_unavailable")
            val identity: DeviceIdentity = environment.identity
            // The stored lease is validated against both the device identity and the boot id taken
            // from the same snapshot, so both come from one reading of the host state.
            val granted = OfflineLeaseValidator(appContext).validateStoredForAccess(
                    identity,
                    environment.bootId
                )
            if (!granted) {
                return denied("stored_lease_invalid")
            }
            true
        } catch (error: Throwable) {
            // Any failure while validating denies access.
            Log.w(TAG, "Host access validation failed: ${error.javaClass.simpleName}")
            false
        }
    }

    private fun denied(reason: String): Boolean {
        Log.w(TAG, "Host access denied: $reason")
        return false
    }
}

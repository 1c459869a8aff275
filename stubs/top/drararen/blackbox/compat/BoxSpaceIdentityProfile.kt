/*
 * Stand-in for the virtualization engine's per-clone device identity, for tests and runs of this app
 * only; not the engine. Each clone gets a random Android ID, kept until its identity is reset.
 */
package top.drararen.blackbox.compat

import android.content.Context
import java.security.SecureRandom
import top.drararen.blackbox.BlackBoxCore

object BoxSpaceIdentityProfile {
    @Synchronized
    fun androidIdForPackage(packageName: String, userId: Int): String {
        val preferences = preferences()
        val key = "android_id_${userId}_$packageName"
        preferences.getString(key, null)?.let { return it }
        val id = ByteArray(8).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
        preferences.edit().putString(key, id).apply()
        return id
    }

    fun resetForPackage(packageName: String, userId: Int) {
        preferences().edit().remove("android_id_${userId}_$packageName").apply()
    }

    private fun preferences() =
        BlackBoxCore.getContext().getSharedPreferences("blackbox_identity", Context.MODE_PRIVATE)
}

/*
 * Reads the default shared preferences to tell whether the cache is cleared on exit, treating an
 * unset value as enabled.
 */
package top.drararen.blackboxa.app

import android.content.Context
import androidx.preference.PreferenceManager

object ExitCachePolicy {
    const val PREFERENCE_KEY = "clear_cache_on_exit"

    fun isEnabled(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(PREFERENCE_KEY, true)
}

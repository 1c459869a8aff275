/*
 * Keeps whether the reset countdown is shown as a boolean in a private SharedPreferences file,
 * defaulting to off, and converts that boolean to and from two fixed string values.
 */
package top.drararen.blackboxa.app

import android.content.Context

internal object ResetCountdownDisplayPolicy {
    private const val PREFERENCES = "reuse_master_settings"
    private const val KEY_ENABLED = "show_reset_countdown_enabled"

    const val VALUE_DISABLED = "disabled"
    const val VALUE_ENABLED = "enabled"

    // The countdown is disabled by default.
    fun isEnabled(context: Context): Boolean {
        return context.applicationContext
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, false)
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following isEnabled call sees the new value.
        context.applicationContext
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply()
    }

    fun fromPreferenceValue(value: String): Boolean {
        // Any string other than VALUE_ENABLED, including unknown ones, maps to false.
        return value == VALUE_ENABLED
    }

    fun toPreferenceValue(enabled: Boolean): String {
        return if (enabled) VALUE_ENABLED else VALUE_DISABLED
    }
}

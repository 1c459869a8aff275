/*
 * Persists one on/off flag for automatic app installs in the application-context preferences. It
 * also converts that flag to and from the two strings a preference UI stores.
 */
package top.drararen.blackboxa.app

import android.content.Context

/** Opt-in gate for automatic app installs; disabled by default. */
object AutomaticAppInstallPolicy {
    private const val PREFERENCES = "reuse_master_settings"
    private const val KEY_ENABLED = "automatic_app_install_enabled"

    const val VALUE_DISABLED = "disabled"
    const val VALUE_ENABLED = "enabled"

    fun isEnabled(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, false)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply()
    }

    /**
     * Any other string, including an unknown one, maps to disabled.
     */
    fun fromPreferenceValue(value: String): Boolean = value == VALUE_ENABLED

    fun toPreferenceValue(enabled: Boolean): String =
        if (enabled) VALUE_ENABLED else VALUE_DISABLED
}

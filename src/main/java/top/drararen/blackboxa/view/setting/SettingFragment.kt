/*
 * Builds the settings screen from preferences_setting and ties each list preference to its own
 * store. bindList seeds the shown value from that store and writes each accepted choice back
 * through a callback, so the preference's own saved copy is never the source. The auto-start list
 * is filled at runtime with the given virtual user's apps, after a stored selection that the
 * policy deems missing has been cleared. Three entries only open other screens; the location one
 * carries the fragment arguments along.
 */
package top.drararen.blackboxa.view.setting

import android.content.Intent
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import top.drararen.blackboxa.R
import top.drararen.blackboxa.app.AppLanguageManager
import top.drararen.blackboxa.app.AutoStartManager
import top.drararen.blackboxa.app.AutoStartSelectionPolicy
import top.drararen.blackboxa.app.AutomaticAppInstallPolicy
import top.drararen.blackboxa.app.ResetCountdownDisplayPolicy
import top.drararen.blackboxa.network.ReuseDnsManager
import top.drararen.blackboxa.view.fake.FakeLocationActivity
import top.drararen.blackboxa.view.gms.GmsManagerActivity
import top.drararen.blackboxa.view.xp.XpActivity

/**
 * The settings. Each list is read from and written to its own object; only the clear-cache
 * switch is stored by the preference itself, under ExitCachePolicy.PREFERENCE_KEY.
 */
class SettingFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences_setting, rootKey)
        // The write callbacks below capture this application context rather than the activity.
        val context = requireContext().applicationContext
        // Missing arguments and a missing key both give user 0, matching EXTRA_USER_ID's
        // documented default.
        val userId = arguments?.getInt(SettingActivity.EXTRA_USER_ID, 0) ?: 0

        bindList(KEY_LANGUAGE, AppLanguageManager.savedLanguage(context)) {
            AppLanguageManager.setLanguage(context, it)
        }
        bindList(KEY_DNS, ReuseDnsManager.savedProvider(context).preferenceValue) {
            ReuseDnsManager.setProvider(context, it)
        }
        // These two policies store a Boolean, which toPreferenceValue and fromPreferenceValue
        // convert to and from the list's string value.
        bindList(
            KEY_AUTOMATIC_INSTALL,
            AutomaticAppInstallPolicy.toPreferenceValue(AutomaticAppInstallPolicy.isEnabled(context))
        ) {
            AutomaticAppInstallPolicy.setEnabled(context, AutomaticAppInstallPolicy.fromPreferenceValue(it))
        }
        bindList(
            KEY_RESET_COUNTDOWN,
            ResetCountdownDisplayPolicy.toPreferenceValue(ResetCountdownDisplayPolicy.isEnabled(context))
        ) {
            ResetCountdownDisplayPolicy.setEnabled(context, ResetCountdownDisplayPolicy.fromPreferenceValue(it))
        }
        bindAutoStart(userId)

        openOnClick(KEY_GMS, Intent(context, GmsManagerActivity::class.java))
        // When no arguments were passed, the location screen gets an empty extras bundle rather
        // than none.
        openOnClick(KEY_FAKE_LOCATION, Intent(context, FakeLocationActivity::class.java).putExtras(arguments ?: Bundle()))
        openOnClick(KEY_XPOSED, Intent(context, XpActivity::class.java))
    }

    /** The user's apps plus "none"; a vanished selection is forgotten as the policy decides. */
    private fun bindAutoStart(userId: Int) {
        val context = requireContext()
        val apps = AutoStartManager.installedApps(userId)
        var selected = AutoStartManager.selectedPackage(context, userId)
        // The policy is given the stored package, the set of listed package names and whether the
        // engine still reports it installed. A package absent from the list can therefore be kept,
        // which is why a kept selection may be missing from entryValues below.
        if (selected != null && AutoStartSelectionPolicy.shouldClearMissingSelection(
                selected,
                apps.map { it.packageName }.toSet(),
                AutoStartManager.isInstalled(userId, selected)
            )
        ) {
            AutoStartManager.setSelectedPackage(context, userId, null)
            selected = null
        }
        // Without this preference the stale-selection cleanup above has still run; only the list
        // is left unfilled.
        val preference = findPreference<ListPreference>(KEY_AUTO_START) ?: return
        // entries and entryValues are built in the same order, so index 0 pairs the "none" label
        // with NONE_VALUE and each later label with its app's package name. With two apps, for
        // example, there are three entries.
        preference.entries = (listOf(getString(R.string.setting_auto_start_none)) + apps.map { it.label })
            .toTypedArray()
        preference.entryValues = (listOf(AutoStartManager.NONE_VALUE) + apps.map { it.packageName })
            .toTypedArray()
        // A selection kept while not visible is shown as "none" in the list but stays stored.
        bindList(KEY_AUTO_START, selected?.takeIf { it in preference.entryValues } ?: AutoStartManager.NONE_VALUE) {
            AutoStartManager.setSelectedPackage(context, userId, it)
        }
    }

    /**
     * A missing preference is skipped silently. Returning true from the listener lets the
     * ListPreference take the chosen value after write has run.
     */
    private fun bindList(key: String, current: String, write: (String) -> Unit) {
        val preference = findPreference<ListPreference>(key) ?: return
        preference.value = current
        preference.setOnPreferenceChangeListener { _, newValue ->
            write(newValue as String)
            true
        }
    }

    /**
     * The intent is built once, when the screen is created, so every click starts the same intent
     * with the extras as they were then.
     */
    private fun openOnClick(key: String, intent: Intent) {
        findPreference<Preference>(key)?.setOnPreferenceClickListener {
            startActivity(intent)
            true
        }
    }

    companion object {
        const val KEY_LANGUAGE = "language"
        const val KEY_DNS = "dns_provider"
        const val KEY_AUTOMATIC_INSTALL = "automatic_app_install"
        const val KEY_RESET_COUNTDOWN = "reset_countdown"
        const val KEY_AUTO_START = "auto_start_app"
        const val KEY_GMS = "gms"
        const val KEY_FAKE_LOCATION = "fake_location"
        const val KEY_XPOSED = "xposed"
    }
}

/*
 * Checks the settings screen's gate and its preferences. SettingActivity finishes at once unless
 * SettingsAccessSession holds a grant, so open() authorizes standard access first and then idles
 * the looper until the fragment is ready. Each list preference is changed through a helper that
 * behaves like a user's choice, and the result is read back from the object that owns the setting,
 * not from the preference itself. setUp and tearDown restore the DNS provider, the language and
 * the session, because all three outlive a test.
 */
package top.drararen.blackboxa.view.setting

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackboxa.R
import top.drararen.blackboxa.buildApk
import top.drararen.blackboxa.app.AppLanguageManager
import top.drararen.blackboxa.app.AutoStartManager
import top.drararen.blackboxa.app.AutomaticAppInstallPolicy
import top.drararen.blackboxa.app.ExitCachePolicy
import top.drararen.blackboxa.app.ResetCountdownDisplayPolicy
import top.drararen.blackboxa.app.SettingsAccessLevel
import top.drararen.blackboxa.app.SettingsAccessSession
import top.drararen.blackboxa.network.ReuseDnsManager
import top.drararen.blackboxa.network.ReuseDnsProvider

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        ReuseDnsManager.setProvider(app, "system")
        SettingsAccessSession.resetForTests()
    }

    @After
    fun tearDown() {
        // The provider is process state: later tests must not resolve through a fixed address.
        ReuseDnsManager.setProvider(app, "system")
        // Restores the default language so that later tests see strings in that language.
        AppLanguageManager.setLanguage(app, AppLanguageManager.DEFAULT_LANGUAGE)
        SettingsAccessSession.resetForTests()
    }

    @Test
    fun opensOnlyWithAGrant() {
        // With no grant, the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(SettingActivity::class.java).setup().get().isFinishing)

        SettingsAccessSession.authorizeSettingsOpen(SettingsAccessLevel.STANDARD)
        assertFalse(open().isFinishing)
    }

    @Test
    fun eachPreferenceChangesItsObject() {
        assertTrue(BlackBoxCore.get().installPackageAsUser(buildApk("com.example.alpha", "Alpha"), 0).success)
        val fragment = open().fragment()

        fragment.change(SettingFragment.KEY_DNS, "opendns")
        fragment.change(SettingFragment.KEY_AUTOMATIC_INSTALL, AutomaticAppInstallPolicy.VALUE_ENABLED)
        fragment.change(SettingFragment.KEY_RESET_COUNTDOWN, ResetCountdownDisplayPolicy.VALUE_ENABLED)
        fragment.change(SettingFragment.KEY_AUTO_START, "com.example.alpha")
        // Exit cache is a plain preference changed by a click; after one click it is expected to
        // be disabled.
        fragment.findPreference<Preference>(ExitCachePolicy.PREFERENCE_KEY)!!.performClick()

        assertEquals(ReuseDnsProvider.OPENDNS, ReuseDnsManager.savedProvider(app))
        assertTrue(AutomaticAppInstallPolicy.isEnabled(app))
        assertTrue(ResetCountdownDisplayPolicy.isEnabled(app))
        assertEquals("com.example.alpha", AutoStartManager.selectedPackage(app, 0))
        assertFalse(ExitCachePolicy.isEnabled(app))

        // NONE_VALUE clears the auto-start choice, so selectedPackage returns null rather than a
        // package name.
        fragment.change(SettingFragment.KEY_AUTO_START, AutoStartManager.NONE_VALUE)
        assertEquals(null, AutoStartManager.selectedPackage(app, 0))
    }

    @Test
    fun languageChangeShowsThatLanguage() {
        open().fragment().change(SettingFragment.KEY_LANGUAGE, "es")

        assertEquals("es", AppLanguageManager.savedLanguage(app))
        // Android applies the app's locales as a configuration change; Robolectric leaves that to
        // the test.
        RuntimeEnvironment.setQualifiers("+" + AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // A freshly opened activity shows its title in the newly chosen language.
        assertEquals("Ajustes", open().title())
    }

    private fun open(): SettingActivity {
        SettingsAccessSession.authorizeSettingsOpen(SettingsAccessLevel.STANDARD)
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // Idling lets the fragment transaction commit, so the fragment and its preferences exist
        // before the test looks them up.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun SettingActivity.fragment() =
        supportFragmentManager.findFragmentById(R.id.fragment) as SettingFragment

    private fun SettingActivity.title() = requireViewById<TextView>(R.id.activation_title).text.toString()

    /** Changes a list the way choosing an entry does: the listener first, then the value. */
    private fun SettingFragment.change(key: String, value: String) {
        val preference = findPreference<androidx.preference.ListPreference>(key)!!
        // When the listener rejects a value, the preference keeps its old value, just as it would
        // after a real choice that is refused.
        if (preference.callChangeListener(value)) preference.value = value
    }
}

/*
 * Opens the settings screen only against a one-time grant. A fresh start consumes a grant from
 * SettingsAccessSession, and finishes at once if none is available. A recreation after a
 * configuration change instead finds the OPENED marker handed over by
 * onRetainCustomNonConfigurationInstance, so it skips the grant check. The intent's extras,
 * including EXTRA_USER_ID, become the fragment's arguments unchanged.
 */
package top.drararen.blackboxa.view.setting

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import top.drararen.blackboxa.R
import top.drararen.blackboxa.app.SettingsAccessSession
import top.drararen.blackboxa.databinding.ActivitySettingBinding

/** Settings, opened once per grant of the settings PIN. */
class SettingActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreation for a configuration change (such as a new language) carries the opening
        // over; any other start needs a fresh grant.
        @Suppress("DEPRECATION")
        val reopened = lastCustomNonConfigurationInstance == OPENED
        // The short-circuit matters: a recreation never reaches consumeSettingsGrant, so it leaves
        // any pending grant for a later opening.
        if (!reopened && !SettingsAccessSession.consumeSettingsGrant()) {
            finish()
            return
        }
        binding = ActivitySettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbarLayout.activationTitle.setText(R.string.setting_title)
        // After a recreation the fragment manager has already restored the fragment, so adding
        // another here would stack a second copy.
        if (supportFragmentManager.findFragmentById(R.id.fragment) == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment, SettingFragment().apply { arguments = intent.extras })
                .commit()
        }
    }

    /**
     * A finishing activity hands on nothing, so only a true configuration-change recreation can
     * find OPENED.
     */
    @Deprecated("Keeps the settings open across a configuration change")
    override fun onRetainCustomNonConfigurationInstance(): Any? = if (isFinishing) null else OPENED

    companion object {
        /** The virtual user whose auto-start app the settings show; 0 when absent. */
        const val EXTRA_USER_ID = "userId"
        private const val OPENED = "opened"
    }
}

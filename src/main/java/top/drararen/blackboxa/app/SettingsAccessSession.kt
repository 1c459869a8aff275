/*
 * Holds in-memory flags. authorizeSettingsOpen sets a one-shot grant that consumeSettingsGrant
 * returns once and clears. A SUPER level also turns on super mode, which stays on for the rest of
 * the process.
 */
package top.drararen.blackboxa.app

import androidx.annotation.VisibleForTesting

/**
 * Process-local Settings authorization. The PIN gates opening Settings.
 */
object SettingsAccessSession {
    @Volatile
    private var superModeEnabled = false

    private var pendingSettingsGrant = false

    @Synchronized
    fun authorizeSettingsOpen(level: SettingsAccessLevel) {
        if (level == SettingsAccessLevel.SUPER) superModeEnabled = true
        pendingSettingsGrant = true
    }

    @Synchronized
    fun consumeSettingsGrant(): Boolean {
        val granted = pendingSettingsGrant
        // Clearing here means each grant is honoured by a single consumer only.
        pendingSettingsGrant = false
        return granted
    }

    fun isSuperModeEnabled(): Boolean = superModeEnabled

    @VisibleForTesting
    @Synchronized
    internal fun resetForTests() {
        pendingSettingsGrant = false
        superModeEnabled = false
    }
}

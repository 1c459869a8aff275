/*
 * Decides which context-menu actions appear. Stop shows only for a non-blank package that
 * BlackBoxCore reports running for that user. Reset and clock reset show only in super mode.
 */
package top.drararen.blackboxa.app

import top.drararen.blackbox.BlackBoxCore

object AppContextMenuPolicy {
    fun shouldShowStop(packageName: String, userId: Int): Boolean =
        packageName.isNotBlank() && BlackBoxCore.isRunningApplication(packageName, userId)

    fun shouldShowReset(): Boolean = SettingsAccessSession.isSuperModeEnabled()

    fun shouldShowClockReset(): Boolean = SettingsAccessSession.isSuperModeEnabled()
}

/*
 * Access levels a settings PIN can grant when opening Settings.
 */
package top.drararen.blackboxa.app

enum class SettingsAccessLevel {
    STANDARD,
    SUPER
}

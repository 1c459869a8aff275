package top.drararen.blackboxa.app

/** Maps the local settings PIN to the access level it grants. */
object SettingsPinPolicy {
    private const val STANDARD_PIN = "5555"
    private const val SUPER_PIN = "8989"

    /**
     * Exact match only. Any other input, including empty or padded text, returns null.
     */
    fun resolve(pin: String): SettingsAccessLevel? = when (pin) {
        STANDARD_PIN -> SettingsAccessLevel.STANDARD
        SUPER_PIN -> SettingsAccessLevel.SUPER
        else -> null
    }
}

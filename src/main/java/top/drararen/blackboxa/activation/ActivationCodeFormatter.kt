/*
 * Normalizes activation code input by keeping only ASCII digits, capped at 16, and grouping them
 * in fours. For example, "12-34 5678ab90123456789" becomes "1234 5678 9012 3456".
 */
package top.drararen.blackboxa.activation

object ActivationCodeFormatter {
    const val DIGIT_COUNT = 16

    // Four groups of four digits separated by three spaces.
    const val DISPLAY_LENGTH = DIGIT_COUNT + 3

    fun digits(value: CharSequence?): String =
        buildString(DIGIT_COUNT) {
            value?.forEach { if (it in '0'..'9') append(it) }
        }.take(DIGIT_COUNT)

    fun format(value: CharSequence?): String =
        digits(value).chunked(4).joinToString(" ")

    fun isComplete(value: CharSequence?): Boolean = digits(value).length == DIGIT_COUNT
}

/*
 * Types out loading text one character per frame, then holds the full text for five more frames.
 */
package top.drararen.blackboxa.view.base

internal object LoadingTextAnimation {
    private const val COMPLETED_TEXT_HOLD_FRAMES = 5

    fun lastFrame(text: String): Int = text.length + COMPLETED_TEXT_HOLD_FRAMES

    fun visiblePrefix(text: String, characterCount: Int): String {
        return text.take(characterCount.coerceIn(0, text.length))
    }
}

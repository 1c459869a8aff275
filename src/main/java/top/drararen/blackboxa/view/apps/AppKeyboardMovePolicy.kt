/*
 * Finds the list position that a one-step keyboard move lands on, or null when no move is
 * possible.
 */
package top.drararen.blackboxa.view.apps

object AppKeyboardMovePolicy {
    const val NEXT = 1
    const val PREVIOUS = -1

    fun targetPosition(currentPosition: Int, itemCount: Int, direction: Int): Int? {
        if (itemCount < 2 || currentPosition !in 0 until itemCount) {
            return null
        }
        if (direction != NEXT && direction != PREVIOUS) {
            return null
        }

        // There is no wrap-around: PREVIOUS from 0 gives null.
        return (currentPosition + direction).takeIf { it in 0 until itemCount }
    }
}

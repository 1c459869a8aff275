/*
 * Works out the loading dialog's size, in dp, and its inner spacing and text sizes from the
 * viewport size and two flags. The base size grows when there is a cancel action and on large
 * screens. It is then clamped to the viewport minus margins, and the clamped size decides whether
 * compact spacing is used.
 */
package top.drararen.blackboxa.view.base

import kotlin.math.min

object LoadingDialogLayoutPolicy {

    fun resolve(
        viewportWidthDp: Int,
        viewportHeightDp: Int,
        hasCancelAction: Boolean,
        isLargeScreen: Boolean
    ): Layout {
        val screenMarginDp = if (isLargeScreen) 24 else 16
        val verticalMarginDp = if (isLargeScreen) 20 else 16
        val animationBoxDp = if (hasCancelAction && isLargeScreen) {
            320
        } else if (hasCancelAction) {
            286
        } else if (isLargeScreen) {
            252
        } else {
            220
        }
        val dialogWidthDp = if (hasCancelAction && isLargeScreen) {
            420
        } else if (hasCancelAction) {
            340
        } else if (isLargeScreen) {
            260
        } else {
            220
        }
        // Each margin is counted twice, once for each side, and coerceAtLeast(1) keeps the size
        // positive on tiny viewports: for example, a 20 dp wide phone gives 20 - 32, which becomes
        // 1.
        val availableWidthDp = (viewportWidthDp - screenMarginDp * 2).coerceAtLeast(1)
        val availableHeightDp = (viewportHeightDp - verticalMarginDp * 2).coerceAtLeast(1)
        val widthDp = min(dialogWidthDp, availableWidthDp)
        val heightDp = min(animationBoxDp, availableHeightDp)
        // Compactness is judged after clamping. On a phone with a cancel action, a 400 dp tall
        // viewport keeps a height of 286, which is not compact. A 250 dp tall viewport gets 250 -
        // 32 = 218, which is below 240 and so gets compact spacing.
        val compactHeight = heightDp < 240
        val compactWidth = widthDp < 300

        return Layout(
            widthDp = widthDp,
            heightDp = heightDp,
            animationTopDp = if (compactHeight) 8 else if (isLargeScreen) 28 else 20,
            textTopDp = if (compactHeight) 6 else 10,
            horizontalContentMarginDp = if (compactWidth) 10 else if (isLargeScreen) 24 else 18,
            buttonHeightDp = if (compactHeight) 44 else if (isLargeScreen) 56 else 52,
            buttonBottomDp = if (compactHeight) 8 else 14,
            textSizeSp = if (isLargeScreen) 18f else 16f,
            buttonTextSizeSp = if (compactWidth) 12f else if (isLargeScreen) 16f else 14f
        )
    }

    data class Layout(
        val widthDp: Int,
        val heightDp: Int,
        val animationTopDp: Int,
        val textTopDp: Int,
        val horizontalContentMarginDp: Int,
        val buttonHeightDp: Int,
        val buttonBottomDp: Int,
        val textSizeSp: Float,
        val buttonTextSizeSp: Float
    )
}

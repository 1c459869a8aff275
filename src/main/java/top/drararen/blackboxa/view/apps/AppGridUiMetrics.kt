/*
 * Holds the pixel sizes of the app grid's cards and padding, and derives an icon bitmap bound and
 * an estimated row height from them.
 */
package top.drararen.blackboxa.view.apps

data class AppGridUiMetrics(
    val cardMarginPx: Int,
    val cardPaddingPx: Int,
    val cardMinHeightPx: Int,
    val iconWellPx: Int,
    val iconPaddingPx: Int,
    val nameHeightPx: Int,
    val nameMarginTopPx: Int,
    val nameTextSizePx: Int,
    val countdownHeightPx: Int,
    val countdownMarginTopPx: Int,
    val countdownTextSizePx: Int,
    val gridHorizontalPaddingPx: Int,
    val gridTopPaddingPx: Int,
    val gridBottomPaddingPx: Int,
    val focusedScale: Float
) {
    /**
     * The icon well minus padding on both sides, floored at 1 so the bitmap bound never reaches
     * zero or goes negative.
     */
    val iconBitmapMaxSidePx: Int
        get() = (iconWellPx - iconPaddingPx * 2).coerceAtLeast(1)

    fun estimatedRowOuterHeightPx(showResetCountdown: Boolean): Int {
        val contentHeight = iconWellPx +
            nameMarginTopPx +
            nameHeightPx +
            if (showResetCountdown) countdownMarginTopPx + countdownHeightPx else 0
        // For example, a well of 48, name margin 4, name 16 and padding 8 give a card of 84 unless
        // the minimum height is larger; margins of 4 then make the row 92.
        val cardHeight = maxOf(cardMinHeightPx, contentHeight + cardPaddingPx * 2)
        return cardHeight + cardMarginPx * 2
    }
}

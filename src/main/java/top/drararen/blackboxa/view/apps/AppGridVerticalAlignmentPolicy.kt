/*
 * Chooses top and bottom padding for the app grid, centering a grid that fits in one row and
 * otherwise keeping the base padding.
 */
package top.drararen.blackboxa.view.apps

object AppGridVerticalAlignmentPolicy {
    fun resolve(
        layoutClass: AppGridLayoutClass,
        itemCount: Int,
        spanCount: Int,
        viewportHeightPx: Int,
        rowOuterHeightPx: Int,
        baseTopPaddingPx: Int,
        baseBottomPaddingPx: Int
    ): AppGridVerticalPadding {
        val baseline = AppGridVerticalPadding(baseTopPaddingPx, baseBottomPaddingPx)
        // Portrait phones, an empty grid, more items than one row holds, or an unmeasured viewport
        // or row all keep the base padding.
        if (
            layoutClass == AppGridLayoutClass.PHONE_PORTRAIT ||
            itemCount !in 1..spanCount ||
            viewportHeightPx <= 0 ||
            rowOuterHeightPx <= 0
        ) {
            return baseline
        }

        // A single row is centered vertically when that leaves at least the base padding on both sides.
        val availableExtra = (viewportHeightPx - rowOuterHeightPx).coerceAtLeast(0)
        // For a viewport of 1000 and a row of 301, the extra is 699, giving top 349 and bottom
        // 350; the odd pixel goes to the bottom.
        val topPaddingPx = availableExtra / 2
        val bottomPaddingPx = availableExtra - topPaddingPx
        return if (topPaddingPx >= baseTopPaddingPx && bottomPaddingPx >= baseBottomPaddingPx) {
            AppGridVerticalPadding(topPx = topPaddingPx, bottomPx = bottomPaddingPx)
        } else {
            baseline
        }
    }
}

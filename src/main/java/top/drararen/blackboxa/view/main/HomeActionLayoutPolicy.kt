/*
 * Picks the expanded bottom-bar layout for remote navigation, landscape or screens at least 600dp
 * wide, and compact otherwise; reseller navigation is allowed only in the compact layout.
 */
package top.drararen.blackboxa.view.main

internal object HomeActionLayoutPolicy {
    private const val TABLET_MIN_SMALLEST_WIDTH_DP = 600

    fun resolve(
        smallestScreenWidthDp: Int,
        isLandscape: Boolean,
        prefersRemoteNavigation: Boolean
    ): HomeActionLayout {
        // Any single condition is enough: a portrait 411dp screen without remote navigation gives
        // COMPACT, while 600dp gives the expanded layout.
        val shouldUseDesktopLayout = prefersRemoteNavigation ||
            isLandscape ||
            smallestScreenWidthDp >= TABLET_MIN_SMALLEST_WIDTH_DP

        return if (shouldUseDesktopLayout) {
            HomeActionLayout.EXPANDED_BOTTOM_BAR
        } else {
            HomeActionLayout.COMPACT
        }
    }

    fun allowsResellerNavigation(layout: HomeActionLayout): Boolean {
        return layout == HomeActionLayout.COMPACT
    }
}

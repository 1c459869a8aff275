/*
 * Maps screen width, smallest width, orientation and a remote-navigation preference to a layout
 * class and a grid column count. The checks run in a fixed order and the first match wins.
 */
package top.drararen.blackboxa.view.apps

object AppGridPolicy {
    fun resolve(
        screenWidthDp: Int,
        smallestScreenWidthDp: Int,
        isLandscape: Boolean,
        prefersRemoteNavigation: Boolean
    ): AppGridPolicyResult {
        // Because of this order, remote navigation overrides tablet size, and tablet size
        // overrides orientation. For example, a 700dp landscape tablet that prefers remote
        // navigation becomes TELEVISION with 3 columns.
        return when {
            // A known narrow TV width gets three columns; unknown (<= 0) or wide widths get four
            prefersRemoteNavigation -> AppGridPolicyResult(
                layoutClass = AppGridLayoutClass.TELEVISION,
                spanCount = if (screenWidthDp in 1 until TV_FOUR_COLUMNS_MIN_WIDTH_DP) 3 else 4
            )
            // Smallest width does not change with rotation, so a tablet is detected in portrait
            // and landscape alike.
            smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP -> AppGridPolicyResult(
                layoutClass = AppGridLayoutClass.TABLET,
                spanCount = 4
            )
            isLandscape -> AppGridPolicyResult(
                layoutClass = AppGridLayoutClass.PHONE_LANDSCAPE,
                spanCount = 4
            )
            else -> AppGridPolicyResult(
                layoutClass = AppGridLayoutClass.PHONE_PORTRAIT,
                spanCount = 3
            )
        }
    }

    /**
     * Both thresholds are in dp. The TV threshold is compared against the current width, not the
     * smallest width.
     */
    private const val TABLET_MIN_WIDTH_DP = 600
    private const val TV_FOUR_COLUMNS_MIN_WIDTH_DP = 720
}

/*
 * Turns the current screen configuration into an app grid layout decision plus the pixel sizes
 * that match it. resolve reads width, smallest width, orientation and the remote-navigation
 * preference from the context and passes them to AppGridPolicy.resolve. It then uses the returned
 * layout class to pick one set of dimension resource ids and converts each id to pixels. The
 * policy and metrics come back together in one AppGridUiConfiguration. No state is kept between
 * calls, so a result reflects the context's configuration only at the moment of the call.
 */
package top.drararen.blackboxa.view.apps

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import top.drararen.blackboxa.R
import top.drararen.blackboxa.util.NavigationCompat

object AppGridUiPolicy {
    /**
     * Builds a fresh configuration on every call. The layout class from the first step decides
     * both which dimension set is read and the focus scale, so the metrics always match the chosen
     * layout.
     */
    fun resolve(context: Context): AppGridUiConfiguration {
        val resources = context.resources
        val config = resources.configuration
        // Orientation is reduced to a landscape flag, so any value other than
        // ORIENTATION_LANDSCAPE, including undefined, counts as not landscape.
        val layout = AppGridPolicy.resolve(
            screenWidthDp = config.screenWidthDp,
            smallestScreenWidthDp = config.smallestScreenWidthDp,
            isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE,
            prefersRemoteNavigation = NavigationCompat.prefersRemoteNavigation(context)
        )
        // Only ids are chosen here. Nothing is read from resources until each field is resolved
        // below, so an id that does not exist surfaces as a Resources.NotFoundException from that
        // read.
        val dimensionRes = dimensionResources(layout.layoutClass)
        // focusedScale is the one metric not taken from resources: it is 1.05 for TELEVISION and
        // 1.04 for every other layout class.
        return AppGridUiConfiguration(
            policy = layout,
            metrics = AppGridUiMetrics(
                cardMarginPx = resources.resolve(dimensionRes.cardMargin),
                cardPaddingPx = resources.resolve(dimensionRes.cardPadding),
                cardMinHeightPx = resources.resolve(dimensionRes.cardMinHeight),
                iconWellPx = resources.resolve(dimensionRes.iconWell),
                iconPaddingPx = resources.resolve(dimensionRes.iconPadding),
                nameHeightPx = resources.resolve(dimensionRes.nameHeight),
                nameMarginTopPx = resources.resolve(dimensionRes.nameMarginTop),
                nameTextSizePx = resources.resolve(dimensionRes.nameTextSize),
                countdownHeightPx = resources.resolve(dimensionRes.countdownHeight),
                countdownMarginTopPx = resources.resolve(dimensionRes.countdownMarginTop),
                countdownTextSizePx = resources.resolve(dimensionRes.countdownTextSize),
                gridHorizontalPaddingPx = resources.resolve(dimensionRes.gridHorizontalPadding),
                gridTopPaddingPx = resources.resolve(dimensionRes.gridTopPadding),
                gridBottomPaddingPx = resources.resolve(dimensionRes.gridBottomPadding),
                focusedScale = if (layout.layoutClass == AppGridLayoutClass.TELEVISION) 1.05f else 1.04f
            )
        )
    }

    /**
     * getDimensionPixelSize rounds the scaled value to whole pixels and turns any non-zero size
     * into at least one pixel, so every metric is an Int in px.
     */
    private fun Resources.resolve(id: Int): Int = getDimensionPixelSize(id)

    /**
     * Maps each layout class to a parallel set of fourteen dimension ids. Because this when is an
     * expression with no else branch, a new layout class fails to compile until it gets its own
     * set here.
     */
    private fun dimensionResources(layoutClass: AppGridLayoutClass): DimensionResources = when (layoutClass) {
        // Portrait phones use the unsuffixed base dimensions. The other classes use the same names
        // with a class suffix.
        AppGridLayoutClass.PHONE_PORTRAIT -> DimensionResources(
            cardMargin = R.dimen.reuse_app_card_margin,
            cardPadding = R.dimen.reuse_app_card_padding,
            cardMinHeight = R.dimen.reuse_app_card_min_height,
            iconWell = R.dimen.reuse_app_icon_well,
            iconPadding = R.dimen.reuse_app_icon_padding,
            nameHeight = R.dimen.reuse_app_name_height,
            nameMarginTop = R.dimen.reuse_app_name_margin_top,
            nameTextSize = R.dimen.reuse_app_name_text_size,
            countdownHeight = R.dimen.reuse_reset_countdown_height,
            countdownMarginTop = R.dimen.reuse_reset_countdown_margin_top,
            countdownTextSize = R.dimen.reuse_reset_countdown_text_size,
            gridHorizontalPadding = R.dimen.reuse_app_grid_padding_horizontal,
            gridTopPadding = R.dimen.reuse_app_grid_padding_top,
            gridBottomPadding = R.dimen.reuse_app_grid_padding_bottom
        )
        // Any existing id compiles in any slot, so each field must point at the matching name in
        // its own set.
        AppGridLayoutClass.PHONE_LANDSCAPE -> DimensionResources(
            cardMargin = R.dimen.reuse_app_card_margin_phone_landscape,
            cardPadding = R.dimen.reuse_app_card_padding_phone_landscape,
            cardMinHeight = R.dimen.reuse_app_card_min_height_phone_landscape,
            iconWell = R.dimen.reuse_app_icon_well_phone_landscape,
            iconPadding = R.dimen.reuse_app_icon_padding_phone_landscape,
            nameHeight = R.dimen.reuse_app_name_height_phone_landscape,
            nameMarginTop = R.dimen.reuse_app_name_margin_top_phone_landscape,
            nameTextSize = R.dimen.reuse_app_name_text_size_phone_landscape,
            countdownHeight = R.dimen.reuse_reset_countdown_height_phone_landscape,
            countdownMarginTop = R.dimen.reuse_reset_countdown_margin_top_phone_landscape,
            countdownTextSize = R.dimen.reuse_reset_countdown_text_size_phone_landscape,
            gridHorizontalPadding = R.dimen.reuse_app_grid_padding_horizontal_phone_landscape,
            gridTopPadding = R.dimen.reuse_app_grid_padding_top_phone_landscape,
            gridBottomPadding = R.dimen.reuse_app_grid_padding_bottom_phone_landscape
        )
        AppGridLayoutClass.TABLET -> DimensionResources(
            cardMargin = R.dimen.reuse_app_card_margin_tablet,
            cardPadding = R.dimen.reuse_app_card_padding_tablet,
            cardMinHeight = R.dimen.reuse_app_card_min_height_tablet,
            iconWell = R.dimen.reuse_app_icon_well_tablet,
            iconPadding = R.dimen.reuse_app_icon_padding_tablet,
            nameHeight = R.dimen.reuse_app_name_height_tablet,
            nameMarginTop = R.dimen.reuse_app_name_margin_top_tablet,
            nameTextSize = R.dimen.reuse_app_name_text_size_tablet,
            countdownHeight = R.dimen.reuse_reset_countdown_height_tablet,
            countdownMarginTop = R.dimen.reuse_reset_countdown_margin_top_tablet,
            countdownTextSize = R.dimen.reuse_reset_countdown_text_size_tablet,
            gridHorizontalPadding = R.dimen.reuse_app_grid_padding_horizontal_tablet,
            gridTopPadding = R.dimen.reuse_app_grid_padding_top_tablet,
            gridBottomPadding = R.dimen.reuse_app_grid_padding_bottom_tablet
        )
        // These television sizes are used together with the larger focus scale set in resolve.
        AppGridLayoutClass.TELEVISION -> DimensionResources(
            cardMargin = R.dimen.reuse_app_card_margin_television,
            cardPadding = R.dimen.reuse_app_card_padding_television,
            cardMinHeight = R.dimen.reuse_app_card_min_height_television,
            iconWell = R.dimen.reuse_app_icon_well_television,
            iconPadding = R.dimen.reuse_app_icon_padding_television,
            nameHeight = R.dimen.reuse_app_name_height_television,
            nameMarginTop = R.dimen.reuse_app_name_margin_top_television,
            nameTextSize = R.dimen.reuse_app_name_text_size_television,
            countdownHeight = R.dimen.reuse_reset_countdown_height_television,
            countdownMarginTop = R.dimen.reuse_reset_countdown_margin_top_television,
            countdownTextSize = R.dimen.reuse_reset_countdown_text_size_television,
            gridHorizontalPadding = R.dimen.reuse_app_grid_padding_horizontal_television,
            gridTopPadding = R.dimen.reuse_app_grid_padding_top_television,
            gridBottomPadding = R.dimen.reuse_app_grid_padding_bottom_television
        )
    }

    /**
     * Holds resource ids, not pixels. Each field is read once in resolve and lands in the
     * AppGridUiMetrics field with the same stem plus Px.
     */
    private data class DimensionResources(
        val cardMargin: Int,
        val cardPadding: Int,
        val cardMinHeight: Int,
        val iconWell: Int,
        val iconPadding: Int,
        val nameHeight: Int,
        val nameMarginTop: Int,
        val nameTextSize: Int,
        val countdownHeight: Int,
        val countdownMarginTop: Int,
        val countdownTextSize: Int,
        val gridHorizontalPadding: Int,
        val gridTopPadding: Int,
        val gridBottomPadding: Int
    )
}

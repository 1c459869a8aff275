/*
 * Holds the top and bottom pixel padding chosen for the app grid.
 */
package top.drararen.blackboxa.view.apps

data class AppGridVerticalPadding(
    val topPx: Int,
    val bottomPx: Int
)

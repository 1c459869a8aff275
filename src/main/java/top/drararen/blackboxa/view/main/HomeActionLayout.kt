/*
 * Names the two home action layouts that HomeActionLayoutPolicy chooses between.
 */
package top.drararen.blackboxa.view.main

internal enum class HomeActionLayout {
    COMPACT,
    EXPANDED_BOTTOM_BAR
}

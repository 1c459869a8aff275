/*
 * Bundles the grid policy with the pixel metrics used to draw it.
 */
package top.drararen.blackboxa.view.apps

data class AppGridUiConfiguration(
    val policy: AppGridPolicyResult,
    val metrics: AppGridUiMetrics
)

/*
 * Carries the chosen layout class together with its grid column count.
 */
package top.drararen.blackboxa.view.apps

data class AppGridPolicyResult(
    val layoutClass: AppGridLayoutClass,
    val spanCount: Int
)

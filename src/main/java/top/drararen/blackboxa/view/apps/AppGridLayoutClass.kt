/*
 * Names the four device layouts the app grid can choose between.
 */
package top.drararen.blackboxa.view.apps

enum class AppGridLayoutClass {
    PHONE_PORTRAIT,
    PHONE_LANDSCAPE,
    TABLET,
    TELEVISION
}

/*
 * Holds a shortcut launch's target together with the fields its signature covers.
 */
package top.drararen.blackboxa.app

data class ShortcutLaunchRequest(
    val packageName: String,
    val userId: Int,
    internal val issuedAtElapsedMs: Long,
    internal val bootId: String,
    internal val signature: String
)

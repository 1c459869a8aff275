/*
 * Accepts a URL only if it parses with an https scheme, then opens it through a browsable VIEW
 * intent. It reports whether the activity start threw.
 */
package top.drararen.blackboxa.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

/** Opens external web destinations in a browser. */
object ExternalNavigation {
    private const val TAG = "ExternalNavigation"

    /** Opens https URLs only; every other scheme is rejected. */
    fun openWeb(context: Context, rawUrl: String): Boolean {
        // A URL without a scheme has a null scheme, so the check yields false and the method
        // returns false.
        val uri = runCatching { Uri.parse(rawUrl) }.getOrNull()
            ?.takeIf { it.scheme.equals("https", ignoreCase = true) } ?: return false
        // NEW_TASK lets a non-Activity context start the browser.
        val intent = Intent(Intent.ACTION_VIEW, uri)
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
            )
        // Start failures, such as no app to handle the intent, are logged, and the method returns
        // false.
        return runCatching { context.startActivity(intent) }
            .onFailure { Log.w(TAG, "Unable to open external web destination", it) }
            .isSuccess
    }

}

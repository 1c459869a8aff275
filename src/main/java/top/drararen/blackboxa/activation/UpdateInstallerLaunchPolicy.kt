/*
 * Picks the display for the update installer, preferring the activity display, then the context
 * display, then the default.
 */
package top.drararen.blackboxa.activation

import android.view.Display

internal object UpdateInstallerLaunchPolicy {
    /**
     * Ids below Display.DEFAULT_DISPLAY, such as -1, are skipped; if none qualify,
     * defaultDisplayId is returned even when it is negative.
     */
    fun chooseDisplayId(activityDisplayId: Int?, contextDisplayId: Int?, defaultDisplayId: Int): Int {
        return sequenceOf(activityDisplayId, contextDisplayId, defaultDisplayId)
            .filterNotNull()
            .firstOrNull { it >= Display.DEFAULT_DISPLAY }
            ?: defaultDisplayId
    }
}

/*
 * Shared polling helper for tests whose results reach the main looper from background threads.
 */
package top.drararen.blackboxa

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds (work on other threads posts back to it), for up to about 5 s. */
fun waitUntil(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met")
}

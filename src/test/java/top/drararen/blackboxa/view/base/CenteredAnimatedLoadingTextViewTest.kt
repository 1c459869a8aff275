/*
 * Checks that the centered loading text view reveals its text one character per 70 ms frame, keeps
 * the whole text visible for a hold period, and then starts again from nothing. Progress is read
 * from the transparent foreground span that hides the untyped tail, and time is advanced by idling
 * the Robolectric main looper for whole frames.
 */
package top.drararen.blackboxa.view.base

import android.app.Activity
import android.graphics.Color
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CenteredAnimatedLoadingTextViewTest {
    @Test
    fun typesOneCharacterPerFrameHoldsTheTextThenStartsAgain() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = CenteredAnimatedLoadingTextView(activity).apply { text = "abc" }
        activity.setContentView(view)

        fun typed(): Int {
            val text = view.text as Spanned
            val hidden = text.getSpans(0, text.length, ForegroundColorSpan::class.java)
                .filter { it.foregroundColor == Color.TRANSPARENT }
            // The start of the first transparent span is the number of typed characters; with no
            // transparent span every character counts as typed, so a fully shown "abc" gives 3.
            return hidden.firstOrNull()?.let(text::getSpanStart) ?: text.length
        }
        fun frames(count: Int) = ShadowLooper.idleMainLooper(70L * count, TimeUnit.MILLISECONDS)

        assertEquals(Gravity.CENTER, view.gravity and Gravity.CENTER)
        assertEquals(0, typed())
        frames(2)
        assertEquals(2, typed())
        // Typing never changes the characters themselves, only which of them a span hides.
        assertEquals("abc", view.text.toString())
        // One frame types the third character, and five further frames must still show all three,
        // so the hold lasts at least five frames; the single frame after that must bring the count
        // back to zero.
        frames(1 + 5)
        assertEquals(3, typed())
        frames(1)
        assertEquals(0, typed())
    }
}

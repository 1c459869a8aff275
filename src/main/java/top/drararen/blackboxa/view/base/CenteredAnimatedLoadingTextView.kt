package top.drararen.blackboxa.view.base

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

/**
 * Types its text one character per frame while attached, holds the full text a few frames
 * (LoadingTextAnimation) and starts again. The characters not yet typed are drawn transparent, so
 * the text keeps its full-length, centred layout and nothing moves while it is typed.
 */
class CenteredAnimatedLoadingTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val hiddenSpan = ForegroundColorSpan(Color.TRANSPARENT)
    private var frame = 0
    private val nextFrame = Runnable { showFrame(frame + 1) }

    init {
        gravity = Gravity.CENTER
        // Spannable text lets each frame move the hidden span without replacing the text.
        setText(text, BufferType.SPANNABLE)
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        // The super constructor sets the text before this view is attached; typing starts on
        // attach.
        if (isAttachedToWindow) showFrame(0)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        showFrame(0)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(nextFrame)
        super.onDetachedFromWindow()
    }

    private fun showFrame(next: Int) {
        removeCallbacks(nextFrame)
        val content = text as? Spannable ?: return
        val fullText = content.toString()
        frame = if (next > LoadingTextAnimation.lastFrame(fullText)) 0 else next
        val typed = LoadingTextAnimation.visiblePrefix(fullText, frame).length
        content.removeSpan(hiddenSpan)
        if (typed < content.length) {
            content.setSpan(hiddenSpan, typed, content.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        postDelayed(nextFrame, FRAME_MS)
    }

    private companion object {
        const val FRAME_MS = 70L
    }
}

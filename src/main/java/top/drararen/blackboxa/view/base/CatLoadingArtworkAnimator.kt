/*
 * Runs a looping loading animation. The orbit view and each eye view spin counterclockwise one
 * full turn every 2 s, while the cat view pulses its scale to 1.035 and back every 1.4 s, all in
 * one AnimatorSet. start calls stop first, so repeated starts never stack animators. stop cancels
 * the set and resets rotation and scale, leaving the views in their neutral pose.
 */
package top.drararen.blackboxa.view.base

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.util.Property
import android.view.View
import android.view.animation.LinearInterpolator

class CatLoadingArtworkAnimator(
    private val orbit: View,
    private val cat: View,
    private val eyes: List<View>
) {

    /**
     * Set while the animation runs and null after stop, so cancelling twice does nothing.
     */
    private var animatorSet: AnimatorSet? = null

    fun start() {
        stop()
        val animators = buildList {
            add(rotationAnimator(orbit))
            eyes.forEach { add(rotationAnimator(it)) }
            add(pulseAnimator(View.SCALE_X))
            add(pulseAnimator(View.SCALE_Y))
        }
        animatorSet = AnimatorSet().apply {
            playTogether(animators)
            start()
        }
    }

    fun stop() {
        animatorSet?.cancel()
        animatorSet = null
        orbit.rotation = 0f
        eyes.forEach { it.rotation = 0f }
        cat.scaleX = 1f
        cat.scaleY = 1f
    }

    private fun rotationAnimator(target: View): Animator {
        // -360f turns the view counterclockwise, and with linear timing each repeat starts again
        // at 0 without a visible jump.
        return ObjectAnimator.ofFloat(target, View.ROTATION, 0f, -360f).apply {
            duration = ROTATION_DURATION_MS
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
        }
    }

    private fun pulseAnimator(property: Property<View, Float>): Animator {
        // The cat view is always the target, so calling this for both SCALE_X and SCALE_Y makes it
        // pulse evenly.
        return ObjectAnimator.ofFloat(cat, property, 1f, 1.035f, 1f).apply {
            duration = PULSE_DURATION_MS
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
        }
    }

    private companion object {
        const val ROTATION_DURATION_MS = 2000L
        const val PULSE_DURATION_MS = 1400L
    }
}

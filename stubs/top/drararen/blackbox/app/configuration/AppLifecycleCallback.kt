/*
 * Stand-in for the virtualization engine's guest activity lifecycle callback, for tests and runs of this
 * app only; not the engine. Every method does nothing unless overridden.
 */
package top.drararen.blackbox.app.configuration

import android.app.Activity
import android.app.Application
import android.os.Bundle

open class AppLifecycleCallback : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}

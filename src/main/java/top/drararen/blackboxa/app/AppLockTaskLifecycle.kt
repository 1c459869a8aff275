/*
 * In a guest process only, this callback records the process's activities in weak sets. When the
 * last started activity stops, it asks AppLockStateProvider whether the current package is locked
 * for the current user. If it is, it finishes every known activity along with its task and clears
 * ProxyActivity's app-lock session for that package and user. In the host process every callback
 * returns at once.
 */
package top.drararen.blackboxa.app

import android.app.Activity
import android.content.Context
import android.os.Bundle
import java.util.Collections
import java.util.WeakHashMap
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.app.BActivityThread
import top.drararen.blackbox.app.configuration.AppLifecycleCallback
import top.drararen.blackbox.proxy.ProxyActivity

class AppLockTaskLifecycle(context: Context) : AppLifecycleCallback() {
    /**
     * Falls back to the given context when applicationContext is null.
     */
    private val appContext = context.applicationContext ?: context
    private val guestProcess = BlackBoxCore.get().isBlackProcess
    private val knownActivities = weakActivitySet()
    private val startedActivities = weakActivitySet()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (!guestProcess) return
        knownActivities.add(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        if (!guestProcess) return
        knownActivities.add(activity)
        startedActivities.add(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        if (!guestProcess) return
        startedActivities.remove(activity)
        // While another activity of the process is still started, nothing is finished.
        if (startedActivities.isNotEmpty()) return

        val packageName = BActivityThread.getAppPackageName().orEmpty()
        val userId = BActivityThread.getUserId()
        if (!AppLockStateProvider.isLockedAcrossProcesses(appContext, packageName, userId)) return

        // Iterates over a copy so the set may change during the loop. runCatching keeps one
        // failing finish from skipping the rest.
        knownActivities.toList().forEach { activity ->
            runCatching { activity.finishAndRemoveTask() }
        }
        ProxyActivity.clearAppLockSession(packageName, userId)
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (!guestProcess) return
        startedActivities.remove(activity)
        knownActivities.remove(activity)
    }

    /**
     * Backed by a WeakHashMap, so an activity whose destroy callback never arrives is not kept
     * alive by these sets.
     */
    private fun weakActivitySet(): MutableSet<Activity> =
        Collections.newSetFromMap(WeakHashMap())
}

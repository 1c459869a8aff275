/*
 * Installs one package into user 0, reports the virtual runtime process (host package name plus
 * ":black") as already running, and starts the lab service with a profiled-launch intent that
 * carries a 100 ms host prewarm. The test then pumps the main looper until the service stops
 * itself or 20 seconds pass, and expects the package to be running in the engine afterwards.
 */
package top.drararen.blackboxa.view.lab

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackboxa.buildApk
import top.drararen.blackboxa.network.ReuseDnsManager

@RunWith(RobolectricTestRunner::class)
class BoxSpaceLabAdbServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        ReuseDnsManager.setProvider(app, "system")
    }

    @Test
    fun profiledLaunchStartsTheCloneOnTheEngineAndStops() {
        assertTrue(BlackBoxCore.get().installPackageAsUser(buildApk(UNITV), 0).success)
        // The virtual runtime process is up, so the launch does not wait for it.
        val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(manager).setProcesses(
            listOf(ActivityManager.RunningAppProcessInfo("${app.packageName}:black", 1, emptyArray())),
        )

        // The extras name the package, the virtual user and the prewarm time in milliseconds, as a
        // Long.
        val intent = Intent(app, BoxSpaceLabAdbService::class.java)
            .setAction(BoxSpaceLabAdbService.ACTION_PROFILED_LAUNCH)
            .putExtra("package_name", UNITV)
            .putExtra("user_id", 0)
            .putExtra("host_prewarm_ms", 100L)
        val service = Robolectric.buildService(BoxSpaceLabAdbService::class.java, intent).create().startCommand(0, 1).get()

        // This is real wall-clock polling rather than virtual looper time, since the launch
        // proceeds off the main looper; each pass sleeps 20 ms and then runs whatever work has
        // been posted to the main thread.
        val deadline = System.currentTimeMillis() + 20_000L
        while (!shadowOf(service).isStoppedBySelf && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Fails if the 20 s deadline ran out before the service called stopSelf.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(BlackBoxCore.isRunningApplication(UNITV, 0))
    }

    companion object {
        const val UNITV = "com.global.unitviptv"
    }
}

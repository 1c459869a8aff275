/*
 * Checks that replacing a native app updates its clone. The clone holds version 1, while the
 * shadow package manager reports the native package at a version 2 APK. A PACKAGE_REPLACED
 * broadcast must copy that APK into the clone's data directory through the staging area, which is
 * emptied afterwards.
 */
package top.drararen.blackboxa.app

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackboxa.buildApk
import top.drararen.blackboxa.network.ReuseDnsManager
import top.drararen.blackboxa.view.lab.BoxSpaceLabAdbServiceTest.Companion.UNITV

@RunWith(RobolectricTestRunner::class)
class NativePackageUpdateReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        ReuseDnsManager.setProvider(app, "system")
    }

    @Test
    fun replacedNativePackageIsReinstalledIntoItsClone() {
        // The clone holds an older build; the native app has just been replaced by a newer one.
        assertTrue(BlackBoxCore.get().installPackageAsUser(buildApk(UNITV), 0).success)
        val nativeApk = buildApk(UNITV, versionCode = 2)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = UNITV
            applicationInfo = ApplicationInfo().apply {
                packageName = UNITV
                // Points at the version 2 APK built above.
                sourceDir = nativeApk.path
            }
        })

        // The package: URI carries the name of the replaced package.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:$UNITV")))

        val cloneApk = File(app.applicationInfo.dataDir, "blackbox/data/app/$UNITV/base.apk")
        val stage = File(app.filesDir, "boxspace_apk_stage")
        // The sync is done once the clone holds the new APK and the staged copy is discarded.
        val synced = { cloneApk.isFile && cloneApk.readBytes().contentEquals(nativeApk.readBytes()) && stage.list().isNullOrEmpty() }
        // The sync runs in the background. The loop idles the main looper and stops at 20 s,
        // leaving the assertions to report a timeout.
        val deadline = System.currentTimeMillis() + 20_000L
        while (!synced() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Compared byte for byte, because both builds share the package name and differ only in
        // versionCode.
        assertArrayEquals(nativeApk.readBytes(), cloneApk.readBytes())
        assertTrue(BlackBoxCore.get().isInstalled(UNITV, 0))
    }
}

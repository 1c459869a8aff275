package top.drararen.blackboxa.view.lab

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.Base64
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import top.drararen.blackbox.BlackBoxCore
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
        val apk = File(app.cacheDir, "unitv.apk").apply { writeBytes(UNITV_APK) }
        assertTrue(BlackBoxCore.get().installPackageAsUser(apk, 0).success)
        // The virtual runtime process is up, so the launch does not wait for it.
        val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(manager).setProcesses(
            listOf(ActivityManager.RunningAppProcessInfo("${app.packageName}:black", 1, emptyArray())),
        )

        val intent = Intent(app, BoxSpaceLabAdbService::class.java)
            .setAction(BoxSpaceLabAdbService.ACTION_PROFILED_LAUNCH)
            .putExtra("package_name", UNITV)
            .putExtra("user_id", 0)
            .putExtra("host_prewarm_ms", 100L)
        val service = Robolectric.buildService(BoxSpaceLabAdbService::class.java, intent).create().startCommand(0, 1).get()

        val deadline = System.currentTimeMillis() + 20_000L
        while (!shadowOf(service).isStoppedBySelf && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(BlackBoxCore.isRunningApplication(UNITV, 0))
    }

    companion object {
        const val UNITV = "com.global.unitviptv"

        /** An APK (manifest only) of com.global.unitviptv, versionCode 2, built with aapt. */
        val UNITV_APK: ByteArray = Base64.decode(
            "UEsDBBQAAgAIAAAAIQA604bzUQEAAAgDAAATAAAAQW5kcm9pZE1hbmlmZXN0LnhtbJWSTU7DMBSEx2mhoQWpSF3wewEWDbCDFYI9QkJiiVT6QyvSECUpa5YcAnEEzsSCM7CFz64LbVElsDWxM2/83jzZJYUKS5LRjsJAWtPPuJjab4ET8ACewBt4Bx9gz0jXIAMv4BXUUHaVKddA90p0xrcDI62rzX6olEgMcwl/p6sZtbT5B9UkZ6IWSpu7wi6By4gMWPGmvgpmqmNFzJy8fbRDlLmac/qmrxrBp9SLiHTRRb/yylVL4dvoWrp19TdgYv4K9VBmZDrVyHXQWeD9P2fOv/sMnf8Evuf8FXAN772Jl5jdDYqYv5HTFdzHgEqFu8FlHWif2BhSoEMduZ4eTUgmaTswJlsyJgcydVzaNyJ9MnguKttT8M9TvB0rzkmDCuNR9quNhVI98JyZ4nYn+WTfje1OpZqP2zxVz1U9V2FdHXPurM8zc7Y053nizSzo5QtQSwECFwMUAAIACAAAACEAOtOG81EBAAAIAwAAEwAAAAAAAAAAACAAtoEAAAAAQW5kcm9pZE1hbmlmZXN0LnhtbFBLBQYAAAAAAQABAEEAAACCAQAAAAA=",
            Base64.DEFAULT,
        )
    }
}

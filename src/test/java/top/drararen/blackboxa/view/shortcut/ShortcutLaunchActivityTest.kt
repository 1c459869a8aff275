/*
 * Tests the activity that shortcut companions start. A request whose referrer is a known companion
 * package is handed to MainActivity with a ShortcutLaunchContract payload, and reading that
 * payload back gives the matching clone package. Changing the package extra afterwards makes the
 * read return null. A request that names an unknown package starts nothing and shows a toast.
 */
package top.drararen.blackboxa.view.shortcut

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import top.drararen.blackboxa.R
import top.drararen.blackboxa.app.ShortcutLaunchContract
import top.drararen.blackboxa.network.ReuseDnsManager
import top.drararen.blackboxa.view.main.MainActivity

@RunWith(RobolectricTestRunner::class)
class ShortcutLaunchActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        ReuseDnsManager.setProvider(app, "system")
    }

    @Test
    fun companionRequestIsSignedForMainActivityAndTamperingIsRefused() {
        val request = Intent(app, ShortcutLaunchActivity::class.java)
            .putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.rtxapps.reuse.shortcut.unitvtv"))
        val activity = Robolectric.buildActivity(ShortcutLaunchActivity::class.java, request).setup().get()

        val handoff = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, handoff.component?.className)
        assertEquals("com.global.unitviptv", ShortcutLaunchContract.read(app, handoff)?.packageName)

        // Overwriting the package extra after the handoff was built must make the contract reject
        // the whole request.
        handoff.putExtra("com.rtxapps.reuse.extra.SHORTCUT_PACKAGE", "com.tv.client.droid.nexocine")
        assertNull(ShortcutLaunchContract.read(app, handoff))
    }

    @Test
    fun requestForUnknownPackageIsRefusedWithMessage() {
        val request = Intent(app, ShortcutLaunchActivity::class.java)
            .putExtra(ShortcutLaunchActivity.EXTRA_PACKAGE_NAME, "com.example.unknown")
        val activity = Robolectric.buildActivity(ShortcutLaunchActivity::class.java, request).setup().get()

        // Null means no handoff was started for the unknown package.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(app.getString(R.string.shortcut_unknown_package), ShadowToast.getTextOfLatestToast())
    }
}

/*
 * Checks how UpdateInstallResultActivity handles the status intent a package installer session
 * reports back. A pending user action must open the installer's confirmation and then finish the
 * activity.
 */
package top.drararen.blackboxa.activation

import android.content.Intent
import android.content.pm.PackageInstaller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateInstallResultActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds the result intent with the update install action and PackageInstaller.EXTRA_STATUS,
     * the status extra the activity reads.
     */
    private fun result(status: Int) = Intent(app, UpdateInstallResultActivity::class.java)
        .setAction("com.rtxapps.reuse.action.UPDATE_INSTALL_RESULT")
        .putExtra(PackageInstaller.EXTRA_STATUS, status)

    @Test
    fun pendingUserActionOpensTheInstallerConfirmation() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL").setPackage("com.android.packageinstaller")
        val activity = Robolectric.buildActivity(
            UpdateInstallResultActivity::class.java,
            result(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm),
        ).setup().get()

        // Only the action of the next started activity is compared.
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity?.action)
        assertTrue(activity.isFinishing)
    }
}

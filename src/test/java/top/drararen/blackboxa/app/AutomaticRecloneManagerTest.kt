/*
 * Checks the automatic reclone cycle on a real clone. A clock set just past its interval makes
 * prepareForLaunch reclone before launch, which gives a new Android ID and clears the stored
 * clock. recordSuccessfulLaunch then starts a new clock that is not yet due.
 */
package top.drararen.blackboxa.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.compat.BoxSpaceCompatibilityProfile
import top.drararen.blackbox.compat.BoxSpaceIdentityProfile
import top.drararen.blackboxa.buildApk

@RunWith(RobolectricTestRunner::class)
class AutomaticRecloneManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val core = BlackBoxCore.get()
    private val pkg = "com.tv.client.droid.nexocine"

    @Test
    fun dueClockReclonesBeforeLaunchAndALaunchStartsANewClock() {
        assertTrue(core.installPackageAsUser(buildApk(pkg), 0).success)
        val oldIdentity = BoxSpaceIdentityProfile.androidIdForPackage(pkg, 0)
        val profile = AutomaticRecloneManager.canonicalProfile(pkg, 0)
        val interval = AutomaticReclonePolicy.scheduleFor(profile).intervalMillis
        // The last time is set to now minus the interval minus 1 ms, so the clock is 1 ms overdue.
        BoxSpaceCompatibilityProfile.setAutomaticRecloneState(pkg, 0, profile, System.currentTimeMillis() - interval - 1)

        val result = AutomaticRecloneManager.prepareForLaunch(app, pkg, 0)

        assertEquals(AutomaticRecloneManager.Action.RECLONED, result.action)
        // A reclone still allows the launch, and the package stays installed.
        assertTrue(result.canLaunch)
        assertTrue(core.isInstalled(pkg, 0))
        assertNotEquals(oldIdentity, BoxSpaceIdentityProfile.androidIdForPackage(pkg, 0))
        assertNull(BoxSpaceCompatibilityProfile.automaticRecloneStateForPackage(pkg, 0))

        AutomaticRecloneManager.recordSuccessfulLaunch(pkg, 0)
        assertEquals(AutomaticRecloneManager.Action.NOT_DUE, AutomaticRecloneManager.prepareForLaunch(app, pkg, 0).action)
    }
}

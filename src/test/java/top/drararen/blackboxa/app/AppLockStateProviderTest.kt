/*
 * Checks that a lock set through AppLockManager is read back by AppLockStateProvider per package
 * and user, and that an unlock is seen as well.
 */
package top.drararen.blackboxa.app

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import top.drararen.blackboxa.network.ReuseDnsManager

@RunWith(RobolectricTestRunner::class)
class AppLockStateProviderTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        ReuseDnsManager.setProvider(app, "system")
    }

    @Test
    fun providerAnswersTheHostLockState() {
        AppLockManager.setLocked(app, "com.global.unitviptv", 0, true)

        assertTrue(AppLockStateProvider.isLockedAcrossProcesses(app, "com.global.unitviptv", 0))
        // The same package was never locked for user 1, so the state is kept per user.
        assertFalse(AppLockStateProvider.isLockedAcrossProcesses(app, "com.global.unitviptv", 1))
        AppLockManager.setLocked(app, "com.global.unitviptv", 0, false)
        assertFalse(AppLockStateProvider.isLockedAcrossProcesses(app, "com.global.unitviptv", 0))
    }
}

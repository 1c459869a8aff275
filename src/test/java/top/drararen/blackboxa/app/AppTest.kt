package top.drararen.blackboxa.app

import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import top.drararen.blackbox.BlackBoxCore

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @After
    fun resetWorkManager() = WorkManagerImpl.setDelegate(null)

    @Test
    fun startAttachesTheEngineAndServesWorkManagerOnDemand() {
        val app = RuntimeEnvironment.getApplication()
        assertSame(app, App.context)
        assertSame(app, BlackBoxCore.getContext())
        assertNotNull(WorkManager.getInstance(app))
    }
}

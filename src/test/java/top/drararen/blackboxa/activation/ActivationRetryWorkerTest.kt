/*
 * Runs ActivationRetryWorker for real through WorkManager against a launched clone. It checks what
 * a denied recheck does to running virtual apps and to the retry chain.
 */
package top.drararen.blackboxa.activation

import android.os.Looper
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.workDataOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

@RunWith(RobolectricTestRunner::class)
class ActivationRetryWorkerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // WorkManager's instance outlives a test in the same sandbox: start without earlier work.
        WorkManager.getInstance(app).apply {
            // Blocks until cancellation and pruning finish, so nothing the test enqueues is
            // cancelled by them.
            cancelAllWork().result.get()
            pruneWork().result.get()
        }
    }

    @After
    fun tearDown() {
        // Drops the WorkManager singleton so the next test's getInstance starts over.
        WorkManagerImpl.setDelegate(null)
    }

    @Test
    fun deniedRecheckStopsVirtualAppsAndSchedulesNoRetry() {
        // Same baseline as the gate tests: system DNS and fresh keys.
        ReuseDnsManager.setProvider(app, "system")
        TestAndroidKeyStore.install()
        val core = BlackBoxCore.get()
        assertTrue(core.installPackageAsUser(buildApk("com.example.alpha"), 0).success)
        // A running clone is needed so the test can see the denial stop it.
        assertTrue(core.launchApk("com.example.alpha", 0))

        val request = OneTimeWorkRequestBuilder<ActivationRetryWorker>()
            .setInputData(workDataOf("attempt" to 0))
            .build()
        val workManager = WorkManager.getInstance(app)
        workManager.enqueue(request)
        // The worker runs off the main thread. The loop idles the main looper so posted work
        // progresses, and gives up after 30 s, leaving the assertion below to report the state
        // reached.
        val deadline = System.currentTimeMillis() + 30_000
        while (workManager.getWorkInfoById(request.id).get()?.state?.isFinished != true &&
            System.currentTimeMillis() < deadline
        ) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(request.id).get()?.state)
        // The gate denies here (no official certificate): the clone is stopped and, as the denial
        // is not a connection failure, no further retry is queued.
        assertFalse(BlackBoxCore.isRunningApplication("com.example.alpha", 0))
        assertTrue(workManager.getWorkInfosForUniqueWork("reuse-activation-refresh").get().isEmpty())
    }
}

package top.drararen.blackboxa.app

import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class LaunchPerformanceTraceTest {
    @Test
    fun marksLogEachStageWithTimesSinceStartAndPreviousMark() {
        ShadowLog.clear()
        val trace = LaunchPerformanceTrace.start("com.example.alpha", 0, "launch_session")
        ShadowSystemClock.advanceBy(Duration.ofMillis(40))
        trace.mark("exclusive_runtime_ready")
        ShadowSystemClock.advanceBy(Duration.ofMillis(60))
        trace.finish(success = false, detail = "activation_denied")

        val prefix = "flow=launch_session package=com.example.alpha user=0"
        assertEquals(
            listOf(
                "$prefix stage=started totalMs=0 stepMs=0",
                "$prefix stage=exclusive_runtime_ready totalMs=40 stepMs=40",
                "$prefix stage=finished totalMs=100 stepMs=60 detail=success=false activation_denied",
            ),
            ShadowLog.getLogsForTag("ReUseLaunchPerf").map { it.msg },
        )
    }
}

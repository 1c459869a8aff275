/*
 * Robolectric tests of the activation gate screen. Each test drives ActivationGateActivity either
 * through its own evaluation or by calling render with a GateResult, then reads the message text
 * and which of the five action buttons are visible. Every test starts with fresh keys and system
 * DNS. Background evaluation is awaited by idling the main looper until the progress view hides.
 * WorkManager is reset afterwards because rendered results leave unique work queued.
 */
package top.drararen.blackboxa.activation

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import top.drararen.blackboxa.R
import top.drararen.blackboxa.app.CompatibleAppInstaller
import top.drararen.blackboxa.network.ReuseDnsManager
import top.drararen.blackboxa.view.main.MainActivity
import top.drararen.blackboxa.waitUntil

@RunWith(RobolectricTestRunner::class)
class ActivationGateActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Only these five buttons are compared by visibleButtons; the code entry views are checked
     * directly.
     */
    private val buttons = listOf(
        R.id.retry_button, R.id.date_settings_button, R.id.trial_button, R.id.redeem_button, R.id.update_button,
    )

    @Before
    fun setUp() {
        // Fresh, empty keys for each test, so no device identity carries over from an earlier
        // test.
        TestAndroidKeyStore.install()
        ReuseDnsManager.setProvider(app, "system")
    }

    @After
    fun resetWorkManager() {
        // Clears WorkManager's singleton so the next test's getInstance builds a fresh one.
        WorkManagerImpl.setDelegate(null)
    }

    @Test
    fun startShowsIntegrityResult() {
        val activity = startGate()

        // In the test runtime the gate's own evaluation settles on the integrity error: no
        // buttons, the activity stays open and access is not granted.
        assertEquals(app.getString(R.string.gate_integrity_error), activity.text(R.id.message))
        assertEquals(emptySet<Int>(), activity.visibleButtons())
        assertFalse(activity.isFinishing)
        assertFalse(ActivationAccess.isGranted(app))
    }

    @Test
    fun comingBackFromTheDateSettingsChecksAgain() {
        val controller = Robolectric.buildActivity(ActivationGateActivity::class.java).setup()
        // Awaiting first ensures the initial evaluation has finished before the clock result is
        // forced in, so it cannot overwrite it.
        val activity = awaitResult(controller.get())
        activity.render(GateResult.IncorrectClock(0L, 1L))
        assertEquals(app.getString(R.string.gate_incorrect_clock), activity.text(R.id.message))

        // This is the lifecycle round trip taken when returning from the date settings. The
        // restart must start a new evaluation, whose integrity error then replaces the forced
        // clock message.
        controller.pause().stop().restart().start().resume()

        waitUntil { activity.text(R.id.message) == app.getString(R.string.gate_integrity_error) }
    }

    @Test
    fun updateButtonDownloadsThroughTheUpdateManagerAndShowsItsRefusal() {
        val activity = startGate()
        // The version name from the JSON is formatted into the message, e.g. 4.3.139.
        activity.render(GateResult.UpdateRequired(JSONObject().put("version_name", "4.3.139")))
        assertEquals(app.getString(R.string.gate_update_required, "4.3.139"), activity.text(R.id.message))
        assertEquals(setOf(R.id.update_button), activity.visibleButtons())

        // The click starts a download that shows progress again; awaitResult waits for it to end,
        // and here it ends in the refusal while the update button stays offered.
        activity.requireViewById<View>(R.id.update_button).performClick()

        awaitResult(activity)
        assertEquals(app.getString(R.string.gate_update_failed), activity.text(R.id.message))
        assertEquals(setOf(R.id.update_button), activity.visibleButtons())
    }

    // Both installers share FileProvider's static root cache, so one test covers both.
    @Test
    fun updateAndCatalogInstallersStartASessionFromTheApplicationContext() {
        // Without this grant the shadow package manager reports that the app cannot request
        // package installs.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Three bytes are enough, because only the number of sessions is checked, not the APK's
        // validity.
        val apk = File(app.cacheDir, "download.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }

        MandatoryUpdateManager(app).launchInstaller(apk)
        CompatibleAppInstaller(app).launch(apk, "com.example.alpha")

        // One session per installer.
        assertEquals(2, app.packageManager.packageInstaller.mySessions.size)
    }

    @Test
    fun eachResultShowsItsMessageAndOnlyItsButtons() {
        val activity = startGate()
        // Each case is the result to render, the expected message, and the exact set of visible
        // buttons; an empty set means none of the five.
        val cases = listOf(
            Triple(GateResult.IdentityError("KeyStoreException"), R.string.gate_identity_error, emptySet()),
            Triple(GateResult.IncorrectClock(0L, 1L), R.string.gate_incorrect_clock, setOf(R.id.date_settings_button)),
            Triple(GateResult.ConnectionRequired(GateFailureKind.TLS, "ABCDEFGH"), R.string.gate_connection_tls, setOf(R.id.retry_button)),
            Triple(GateResult.ActivationRequired("ABCDEFGH", true), R.string.gate_activation_required, setOf(R.id.trial_button, R.id.redeem_button)),
            Triple(GateResult.ActivationRequired("ABCDEFGH", false), R.string.gate_activation_required, setOf(R.id.redeem_button)),
            Triple(GateResult.ReprovisionRequired("transport_credentials_rejected"), R.string.gate_reprovision_required, setOf(R.id.retry_button)),
            Triple(GateResult.Blocked("expired", "ABCDEFGH"), R.string.gate_expired, emptySet()),
            Triple(GateResult.ActionRejected(GateAction.TRIAL, "trial_unavailable", "ABCDEFGH"), R.string.gate_trial_unavailable, setOf(R.id.redeem_button)),
        )
        // The same activity renders every case in turn, so each render must also hide the previous
        // case's buttons.
        for ((result, message, shown) in cases) {
            activity.render(result)
            assertEquals(result.toString(), app.getString(message), activity.text(R.id.message))
            assertEquals(result.toString(), shown, activity.visibleButtons())
        }
        // The short code comes from a result that carried one; every code-bearing case here uses
        // the same value.
        assertEquals(app.getString(R.string.activation_short_code, "ABCDEFGH"), activity.text(R.id.short_code))
        // Rendering these results leaves the unique refresh work queued.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("reuse-activation-refresh").get().isNotEmpty())

        // Granted is rendered last because it opens MainActivity and finishes the gate.
        activity.render(GateResult.Granted)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun codeEntrySpreadsPasteAndRefusesIncompleteCodeWithoutRequest() {
        val activity = startGate()
        activity.render(GateResult.ActivationRequired("ABCDEFGH", false))
        // Redeem opens the four-box code entry.
        activity.requireViewById<View>(R.id.redeem_button).performClick()
        val boxes = listOf(R.id.code_part_1, R.id.code_part_2, R.id.code_part_3, R.id.code_part_4)
            .map { activity.requireViewById<EditText>(it) }

        // A code pasted with spaces into the first box is split four characters per box.
        boxes[0].setText("1234 5678 9012 3456")
        assertEquals(listOf("1234", "5678", "9012", "3456"), boxes.map { it.text.toString() })

        // Shortening the last box to two characters makes the code incomplete.
        boxes[3].setText("34")
        activity.requireViewById<View>(R.id.confirm_code_button).performClick()
        assertEquals(app.getString(R.string.gate_code_incomplete), activity.text(R.id.feedback_text))
        // Progress staying hidden shows that no redeem request was sent.
        assertFalse(activity.requireViewById<View>(R.id.progress).visibility == View.VISIBLE)

        // Cancel returns to the primary actions and hides the entry.
        activity.requireViewById<View>(R.id.cancel_code_button).performClick()
        assertTrue(activity.requireViewById<View>(R.id.primary_actions).visibility == View.VISIBLE)
        assertFalse(activity.requireViewById<View>(R.id.code_entry_container).visibility == View.VISIBLE)
    }

    /** Starts the launcher and waits for its own evaluation to be shown. */
    private fun startGate(): ActivationGateActivity =
        awaitResult(Robolectric.buildActivity(ActivationGateActivity::class.java).setup().get())

    /** Waits until the gate's progress gives way to a result. */
    private fun awaitResult(activity: ActivationGateActivity): ActivationGateActivity {
        // Up to 1000 polls of 10 ms plus idle time, about 10 s. It returns as soon as progress is
        // not VISIBLE, whether gone or invisible.
        val progress = activity.requireViewById<View>(R.id.progress)
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (progress.visibility != View.VISIBLE) return activity
            Thread.sleep(10)
        }
        throw AssertionError("gate evaluation did not finish")
    }

    private fun ActivationGateActivity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    /**
     * The subset of the five tracked buttons that are VISIBLE.
     */
    private fun ActivationGateActivity.visibleButtons() =
        buttons.filter { requireViewById<View>(it).visibility == View.VISIBLE }.toSet()
}

/*
 * Covers the home screen: per-user app grids inside a ViewPager2, launches that reach the
 * activation gate and are refused, the per-app PIN lock, the settings PIN that grants standard or
 * super access, the long-press menu's stop, clock reset and remove actions, and a shortcut handoff
 * intent. SettingsAccessSession is reset before and after every test because its grant lives in
 * process state. The grid helpers force a 1080x1920 measure and layout inside waitUntil, so the
 * recycler has laid-out children to read even in a test environment.
 */
package top.drararen.blackboxa.view.main

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackboxa.R
import top.drararen.blackboxa.buildApk
import top.drararen.blackboxa.waitUntil
import top.drararen.blackboxa.activation.ActivationState
import top.drararen.blackboxa.activation.ActivationStateStore
import top.drararen.blackboxa.activation.TestAndroidKeyStore
import top.drararen.blackboxa.app.AppLockManager
import top.drararen.blackboxa.app.AutoStartManager
import top.drararen.blackboxa.app.SettingsAccessLevel
import top.drararen.blackboxa.app.SettingsAccessSession
import top.drararen.blackboxa.app.ShortcutLaunchContract
import top.drararen.blackboxa.network.ReuseDnsManager
import top.drararen.blackboxa.view.setting.SettingActivity

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val core get() = BlackBoxCore.get()

    @Before
    fun setUp() {
        ReuseDnsManager.setProvider(app, "system")
        // Clears any settings grant or super mode left behind by an earlier test.
        SettingsAccessSession.resetForTests()
    }

    @After
    fun tearDown() {
        // Ensures that a grant a test left unconsumed does not reach the next test.
        SettingsAccessSession.resetForTests()
    }

    @Test
    fun gridShowsInstalledAppsOfTwoUsers() {
        install("com.example.alpha", "Alpha", 0)
        install("com.example.beta", "Beta", 1)
        val activity = openHome()

        assertEquals(listOf("Alpha"), activity.namesWhen(0) { it.isNotEmpty() })
        // Page 1 is user 1's grid, so only Beta may appear there.
        activity.requireViewById<ViewPager2>(R.id.viewPager).currentItem = 1
        assertEquals(listOf("Beta"), activity.namesWhen(1) { it.isNotEmpty() })
    }

    @Test
    fun clickReachesLaunchProfileAndShowsGateRefusal() {
        install("com.example.alpha", "Alpha", 0)
        val activity = openHome()

        activity.cell(0, 0).performClick()

        assertToast(app.getString(R.string.home_launch_activation_denied, "Alpha"))
        // A refused launch must not leave the app running in the engine.
        assertFalse(BlackBoxCore.isRunningApplication("com.example.alpha", 0))
    }

    @Test
    fun resellerButtonOpensTheResellersWhatsapp() {
        TestAndroidKeyStore.install()
        // Saves an active activation with a reseller number; the reseller button builds its chat
        // link from that number.
        ActivationStateStore(app).save(
            ActivationState(authorizationStatus = "active", activationType = "single", resellerWhatsapp = "11912345678"),
        )
        val activity = openHome()

        activity.requireViewById<View>(R.id.bottom_reseller).performClick()

        // The chat link is started through the application rather than the activity, so it is read
        // from the application's shadow.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://wa.me/11912345678", opened.dataString)
    }

    @Test
    fun lockThenLaunchAsksThePin() {
        install("com.example.alpha", "Alpha", 0)
        val activity = openHome()

        activity.cell(0, 0).performLongClick()
        chooseMenu(R.string.home_menu_lock)
        val create = ShadowDialog.getLatestDialog()
        // Creating a lock needs the PIN and its confirmation to match.
        create.requireViewById<EditText>(R.id.pin_input).setText("2468")
        create.requireViewById<EditText>(R.id.pin_confirm_input).setText("2468")
        create.requireViewById<View>(R.id.confirm_button).performClick()
        assertTrue(AppLockManager.isLocked(app, "com.example.alpha", 0))

        activity.cell(0, 0).performClick()
        val ask = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.home_pin_message_open, "Alpha"), ask.text(R.id.pin_message))
        ask.requireViewById<EditText>(R.id.pin_input).setText("1111")
        ask.requireViewById<View>(R.id.confirm_button).performClick()
        // A wrong PIN shows an error inside the same dialog, which stays open, and also raises a
        // toast saying the app is locked; the next attempt therefore reuses the dialog.
        assertEquals(app.getString(R.string.home_pin_wrong), ask.text(R.id.pin_error))
        assertEquals(app.getString(R.string.home_locked, "Alpha"), ShadowToast.getTextOfLatestToast())

        ask.requireViewById<EditText>(R.id.pin_input).setText("2468")
        ask.requireViewById<View>(R.id.confirm_button).performClick()
        // The right PIN passes the lock, and the launch then stops at the activation gate.
        assertToast(app.getString(R.string.home_launch_activation_denied, "Alpha"))
    }

    @Test
    fun settingsPinOpensStandardOrSuperMode() {
        val activity = openHome()

        enterSettingsPin(activity, "1234")
        assertEquals(app.getString(R.string.home_pin_wrong), ShadowDialog.getLatestDialog().text(R.id.pin_error))
        // Only the shadow records the settings start here, so nextStartedActivity is null when a
        // wrong PIN opens nothing.
        assertNull(shadowOf(activity).nextStartedActivity)

        enterSettingsPin(activity, "5555")
        assertEquals(SettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Robolectric does not create SettingActivity from the recorded intent, so the test
        // consumes the grant itself; the consume returns true because the PIN granted access.
        assertTrue(SettingsAccessSession.consumeSettingsGrant())
        assertFalse(SettingsAccessSession.isSuperModeEnabled())

        // This PIN opens settings with super mode enabled, unlike the previous one.
        enterSettingsPin(activity, "8989")
        assertEquals(SettingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(SettingsAccessSession.isSuperModeEnabled())
    }

    @Test
    fun menuStopClockResetAndRemoveChangeTheEngine() {
        install("com.example.alpha", "Alpha", 0)
        // The app is launched before the screen opens, so the menu offers stop.
        core.launchApk("com.example.alpha", 0)
        val activity = openHome()
        AutoStartManager.setSelectedPackage(app, 0, "com.example.alpha")
        assertTrue(AppLockManager.createPersonalPinAndLock(app, "com.example.alpha", 0, "2468"))
        SettingsAccessSession.authorizeSettingsOpen(SettingsAccessLevel.SUPER)

        activity.cell(0, 0).performLongClick()
        chooseMenu(R.string.home_menu_stop)
        // Stopping finishes asynchronously, so the test waits for the engine to report that the
        // app is no longer running.
        waitUntil { !BlackBoxCore.isRunningApplication("com.example.alpha", 0) }
        assertFalse(BlackBoxCore.isRunningApplication("com.example.alpha", 0))

        // An app outside the catalog has no countdown to restart.
        activity.cell(0, 0).performLongClick()
        chooseMenu(R.string.home_menu_clock_reset)
        assertToast(app.getString(R.string.home_clock_reset_none, "Alpha"))

        activity.cell(0, 0).performLongClick()
        // Once the app has stopped, the menu no longer offers stop.
        assertFalse(menuLabels().contains(app.getString(R.string.home_menu_stop)))
        chooseMenu(R.string.home_menu_remove)
        // Removal is also asynchronous; the grid must become empty as well.
        waitUntil { !core.isInstalled("com.example.alpha", 0) }
        assertFalse(core.isInstalled("com.example.alpha", 0))
        assertEquals(emptyList<String>(), activity.namesWhen(0) { it.isEmpty() })
        // Removing the app also clears its auto-start selection and its PIN lock for that user.
        assertNull(AutoStartManager.selectedPackage(app, 0))
        assertFalse(AppLockManager.isLocked(app, "com.example.alpha", 0))
    }

    @Test
    fun profiledShortcutHandoffIsRefusedWithoutActivation() {
        install("com.global.unitviptv", "UniTV", 0)
        // The engine's running state outlives a test: an earlier test's launch is stopped first.
        core.stopPackage("com.global.unitviptv", 0)
        val request = ShortcutLaunchContract.create(app, "com.global.unitviptv", 0)!!
        assertTrue(ShortcutLaunchContract.isTargetAvailable(request))
        // putInto adds the request to an intent for MainActivity; the activity acts on it during
        // setup, with no click needed.
        val intent = ShortcutLaunchContract.putInto(Intent(app, MainActivity::class.java), request)

        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

        assertToast(app.getString(R.string.home_launch_activation_denied, "UniTV"))
        assertFalse(BlackBoxCore.isRunningApplication("com.global.unitviptv", 0))
    }

    private fun install(packageName: String, label: String, userId: Int) {
        assertTrue(core.installPackageAsUser(buildApk(packageName, label), userId).success)
    }

    private fun openHome(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Pages count only once their fragments have views, so the grid helpers have something to
        // search.
        waitUntil { activity.pages().isNotEmpty() }
        return activity
    }

    private fun MainActivity.pages(): List<AppsFragment> =
        supportFragmentManager.fragments.filterIsInstance<AppsFragment>().filter { it.view != null }

    private fun MainActivity.recycler(page: Int): RecyclerView {
        // ViewPager2's fragment adapter tags each fragment "f" plus the item id, which with
        // default ids is the page position; the fragment's view may appear after its tag.
        waitUntil { supportFragmentManager.findFragmentByTag("f$page")?.view != null }
        return supportFragmentManager.findFragmentByTag("f$page")!!.requireView().requireViewById<RecyclerView>(R.id.recyclerView)
    }

    /** Names the page's grid shows, once they meet condition (or after the wait runs out). */
    private fun MainActivity.namesWhen(page: Int, condition: (List<String>) -> Boolean): List<String> {
        val recycler = recycler(page)
        var names = emptyList<String>()
        waitUntil {
            // Forcing a measure and layout on each poll makes the recycler bind children from the
            // adapter's current data before they are read.
            recycler.measure(
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
            )
            recycler.layout(0, 0, 1080, 1920)
            names = (0 until recycler.childCount).map {
                recycler.getChildAt(it).requireViewById<TextView>(R.id.name).text.toString()
            }
            condition(names)
        }
        return names
    }

    private fun MainActivity.cell(page: Int, position: Int): View {
        // Waits until at least position + 1 cells are laid out; position 0 needs one cell.
        namesWhen(page) { it.size > position }
        return recycler(page).findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun assertToast(expected: String) {
        // Waiting first and then asserting reports the expected and actual text if the wait times
        // out.
        waitUntil { ShadowToast.getTextOfLatestToast() == expected }
        assertEquals(expected, ShadowToast.getTextOfLatestToast())
    }

    private fun enterSettingsPin(activity: MainActivity, pin: String) {
        activity.requireViewById<View>(R.id.bottom_settings).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.requireViewById<EditText>(R.id.pin_input).setText(pin)
        dialog.requireViewById<View>(R.id.confirm_button).performClick()
        // Idling lets the work posted by the confirm click run, such as starting settings or
        // updating the dialog, before the caller checks the result.
        idle()
    }

    private fun menuLabels(): List<String> {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The long-press menu is an AlertDialog list, and its labels come from the list adapter's
        // items.
        return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    }

    private fun chooseMenu(label: Int) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Items are chosen by label rather than by index, so the test does not depend on menu
        // order.
        shadowOf(list).performItemClick(menuLabels().indexOf(app.getString(label)))
        idle()
    }

    private fun Dialog.text(id: Int): String = requireViewById<TextView>(id).text.toString()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

/*
 * Robolectric test that installs a built APK carrying the xposedmodule and xposeddescription
 * meta-data for user 0, opens XpActivity and taps the checkbox in the list's only row twice. After
 * each tap it checks two things: the XposedModule item held by the RecyclerView's RVAdapter, and
 * what BlackBoxCore.getInstalledXposedModules reports. Each check is wrapped in waitUntil, so it
 * holds whether the row is bound and the list refreshed at once or later. The helpers read row 0
 * and the adapter's single item, so the test needs exactly one installed module.
 */
package top.drararen.blackboxa.view.xp

import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cbfg.rvadapter.RVAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.XposedModule
import top.drararen.blackboxa.R
import top.drararen.blackboxa.buildApk
import top.drararen.blackboxa.waitUntil
import top.drararen.blackboxa.network.ReuseDnsManager

@RunWith(RobolectricTestRunner::class)
class XpActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        ReuseDnsManager.setProvider(app, "system")
    }

    @Test
    fun checkboxEnablesAndDisablesTheModule() {
        // getInstalledXposedModules lists only packages whose application meta-data contains
        // xposedmodule, and it takes desc from xposeddescription.
        val module = buildApk(
            "com.example.module", "Module",
            application = """<meta-data android:name="xposedmodule" android:value="true" />""" +
                """<meta-data android:name="xposeddescription" android:value="Hooks things" />""",
        )
        // Install copies the APK to blackbox/data/app/com.example.module/base.apk and records user
        // 0 in package.conf. It fails when the host cannot parse the APK or the copy throws.
        assertTrue(BlackBoxCore.get().installPackageAsUser(module, 0).success)
        val activity = Robolectric.buildActivity(XpActivity::class.java).setup().get()
        // A holder for position 0 exists only after the RecyclerView has laid out a bound row, so
        // row() gives null until then.
        waitUntil { activity.row()?.findViewById<CheckBox>(R.id.enable) != null }
        assertEquals("Hooks things", activity.row()!!.requireViewById<TextView>(R.id.desc).text.toString())

        activity.tapCheckbox()
        // The enable preference starts unset, and getInstalledXposedModules reads that as false,
        // so the first tap must switch the module on.
        waitUntil { activity.shown().enable }
        assertTrue(BlackBoxCore.get().getInstalledXposedModules().single().enable)

        activity.tapCheckbox()
        waitUntil { !activity.shown().enable }
        assertFalse(BlackBoxCore.get().getInstalledXposedModules().single().enable)
        // The checkbox must follow the rebound item, not just its own toggled state.
        assertFalse(activity.row()!!.requireViewById<CheckBox>(R.id.enable).isChecked)
    }

    @Suppress("UNCHECKED_CAST")
    private fun XpActivity.shown(): XposedModule =
        (requireViewById<RecyclerView>(R.id.recyclerView).adapter as RVAdapter<XposedModule>).items.single()

    private fun XpActivity.row() =
        requireViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)?.itemView

    private fun XpActivity.tapCheckbox() {
        // isPressed is set around performClick, so the click happens while the checkbox is
        // pressed, as during a touch, and the view is unpressed afterwards.
        row()!!.requireViewById<CheckBox>(R.id.enable).apply {
            isPressed = true
            performClick()
            isPressed = false
        }
    }

}

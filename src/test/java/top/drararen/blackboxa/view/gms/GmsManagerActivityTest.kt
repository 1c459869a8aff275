/*
 * Drives the GMS manager screen through one install-then-remove cycle for user 0. Every package in
 * BlackBoxCore.GMS_PACKAGES is first registered with the host package manager, and the screen then
 * shows a single GmsBean with a checkbox. After each tap the test waits for the bean's
 * isInstalledGms flag to flip, because the change completes asynchronously, and then checks both
 * the engine's own state and the checkbox.
 */
package top.drararen.blackboxa.view.gms

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import cbfg.rvadapter.RVAdapter
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackboxa.R
import top.drararen.blackboxa.waitUntil
import top.drararen.blackboxa.bean.GmsBean
import top.drararen.blackboxa.network.ReuseDnsManager

@RunWith(RobolectricTestRunner::class)
class GmsManagerActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val core get() = BlackBoxCore.get()

    @Before
    fun setUp() {
        // The DNS provider is process state; selecting "system" keeps this test from resolving
        // through a provider left behind by another test.
        ReuseDnsManager.setProvider(app, "system")
    }

    @Test
    fun tapInstallsThenRemovesGmsForTheUser() {
        BlackBoxCore.GMS_PACKAGES.forEach { packageName ->
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                this.packageName = packageName
                applicationInfo = ApplicationInfo().apply { this.packageName = packageName }
            })
        }
        val activity = Robolectric.buildActivity(GmsManagerActivity::class.java).setup().get()
        // checkbox() stays null until the recycler has bound position 0, so this wait covers the
        // first asynchronous load.
        waitUntil { activity.checkbox() != null }
        assertFalse(activity.checkbox()!!.isChecked)

        activity.tapCheckbox()
        // The adapter item is read again on each poll, so the wait ends only once the screen has
        // its updated bean.
        waitUntil { activity.shown().isInstalledGms }
        assertTrue(core.isInstalledGms(0))
        assertTrue(activity.checkbox()!!.isChecked)

        activity.tapCheckbox()
        waitUntil { !activity.shown().isInstalledGms }
        assertFalse(core.isInstalledGms(0))
        assertFalse(activity.checkbox()!!.isChecked)
    }

    @Suppress("UNCHECKED_CAST")
    private fun GmsManagerActivity.shown(): GmsBean =
        (requireViewById<RecyclerView>(R.id.recyclerView).adapter as RVAdapter<GmsBean>).items.single()

    private fun GmsManagerActivity.checkbox(): CheckBox? =
        requireViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)
            ?.itemView?.findViewById(R.id.checkbox)

    /** A real tap: the checkbox is pressed while it toggles. */
    private fun GmsManagerActivity.tapCheckbox() {
        checkbox()!!.apply {
            isPressed = true
            performClick()
            isPressed = false
        }
    }

}

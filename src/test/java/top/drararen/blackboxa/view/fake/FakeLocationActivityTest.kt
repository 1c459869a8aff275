/*
 * Installs two apps into virtual user 0 through the engine, opens the fake location screen and
 * checks that each row pairs the app's label with the real-location string. The list fills
 * asynchronously, so the rows are read only after the recycler view holds both children.
 */
package top.drararen.blackboxa.view.fake

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackboxa.R
import top.drararen.blackboxa.buildApk
import top.drararen.blackboxa.waitUntil

@RunWith(RobolectricTestRunner::class)
class FakeLocationActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun listsTheUsersAppsWithTheEnginesLocationPattern() {
        listOf("com.example.alpha" to "Alpha", "com.example.beta" to "Beta").forEach { (name, label) ->
            assertTrue(BlackBoxCore.get().installPackageAsUser(buildApk(name, label), 0).success)
        }

        val activity = Robolectric.buildActivity(FakeLocationActivity::class.java).setup().get()
        val rows = activity.requireViewById<RecyclerView>(R.id.recyclerView)
        // waitUntil polls until the asynchronous load has laid out exactly two rows, so the rows
        // read below exist.
        waitUntil { rows.childCount == 2 }

        val shown = (0 until rows.childCount).associate { index ->
            val row = rows.getChildAt(index)
            row.requireViewById<TextView>(R.id.name).text.toString() to
                row.requireViewById<TextView>(R.id.fakeLocation).text.toString()
        }
        val real = app.getString(R.string.real_location)
        // Keying the map by label makes the check independent of row order, and it also fails on
        // any extra or duplicate row.
        assertEquals(mapOf("Alpha" to real, "Beta" to real), shown)
    }
}

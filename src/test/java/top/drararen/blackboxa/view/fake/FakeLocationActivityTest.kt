package top.drararen.blackboxa.view.fake

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackbox.fake.location.FakeLocation
import top.drararen.blackbox.fake.location.FakeLocationManager
import top.drararen.blackboxa.R
import top.drararen.blackboxa.waitUntil

@RunWith(RobolectricTestRunner::class)
class FakeLocationActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun showsTheEnginesFakeLocationOnlyWhereItsPatternIsFake() {
        listOf("com.example.alpha" to "Alpha", "com.example.beta" to "Beta").forEach { (name, label) ->
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label }
            })
            assertTrue(BlackBoxCore.get().installPackageAsUser(name, 0).success)
            FakeLocationManager.setLocation(0, name, FakeLocation(1.5, -2.25))
        }
        FakeLocationManager.setPattern(0, "com.example.alpha", FakeLocationManager.PATTERN_FAKE)

        val activity = Robolectric.buildActivity(FakeLocationActivity::class.java).setup().get()
        val rows = activity.requireViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { rows.childCount == 2 }

        val shown = (0 until rows.childCount).associate { index ->
            val row = rows.getChildAt(index)
            row.requireViewById<TextView>(R.id.name).text.toString() to
                row.requireViewById<TextView>(R.id.fakeLocation).text.toString()
        }
        assertEquals(mapOf("Alpha" to "%f, %f".format(1.5, -2.25), "Beta" to app.getString(R.string.real_location)), shown)
    }
}

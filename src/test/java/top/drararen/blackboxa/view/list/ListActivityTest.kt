/*
 * Exercises the app list screen in its two modes. In host mode, picking a launchable host app or
 * importing an APK file installs it into virtual user 0 and finishes with a start of MainActivity.
 * In catalog mode the screen lists a fixed catalog with each entry's availability, and a download
 * is refused when activation fails. The helpers seed the host package manager, open the screen and
 * wait for the loading spinner to go, and scroll a row into view before it is clicked.
 */
package top.drararen.blackboxa.view.list

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import cbfg.rvadapter.RVAdapter
import com.github.nukc.stateview.StateView
import java.io.File
import org.junit.Assert.assertEquals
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
import top.drararen.blackboxa.activation.TestAndroidKeyStore
import top.drararen.blackboxa.R
import top.drararen.blackboxa.buildApk
import top.drararen.blackboxa.waitUntil
import top.drararen.blackboxa.bean.CompatibleAppAvailability
import top.drararen.blackboxa.bean.InstalledAppBean
import top.drararen.blackboxa.network.ReuseDnsManager
import top.drararen.blackboxa.view.main.MainActivity

@RunWith(RobolectricTestRunner::class)
class ListActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val core get() = BlackBoxCore.get()

    @Before
    fun selectSystemDns() {
        // The DNS provider persists across tests; resetting it to "system" keeps resolution
        // independent of them.
        ReuseDnsManager.setProvider(app, "system")
    }

    @Test
    fun choosingAHostAppAddsItAndGoesHome() {
        // The host app's source is the test APK, so adding it has a real file to copy.
        installOnHost("com.example.alpha", "Alpha", buildApk("com.example.alpha"))
        val activity = open()

        activity.row(0).performClick()

        waitUntil { activity.isFinishing }
        assertTrue(core.isInstalled("com.example.alpha", 0))
        // Adding the app copies its APK to blackbox/data/app/<package>/base.apk under the host's
        // data directory.
        assertTrue(File(app.dataDir, "blackbox/data/app/com.example.alpha/base.apk").isFile)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun catalogShowsEachAvailability() {
        assertTrue(core.installPackageAsUser(buildApk("com.global.unitviptv"), 0).success)
        // Registered on the host without a source APK; the catalog still reports it as ready to
        // add.
        installOnHost("com.world.youcinetv", "YouCine", apk = null)
        val activity = open(catalog = true)

        val availability = activity.items().associate { it.packageName to it.availability }
        assertEquals(CompatibleAppAvailability.ADDED, availability["com.global.unitviptv"])
        assertEquals(CompatibleAppAvailability.READY_TO_ADD, availability["com.world.youcinetv"])
        assertEquals(CompatibleAppAvailability.DOWNLOAD_REQUIRED, availability["com.brt.ttv"])
        // The catalog always has 17 entries. The three entries checked cover one already in the
        // engine (ADDED), one present only on the host (READY_TO_ADD) and one present in neither
        // (DOWNLOAD_REQUIRED).
        assertEquals(17, availability.size)
    }

    @Test
    fun downloadShowsTheLicenceRefusal() {
        val activity = openCatalogForDownload()
        activity.row(activity.items().indexOfFirst { it.packageName == "com.brt.ttv" }).performClick()
        assertDownloadRefused()
    }

    @Test
    fun anAddedCloneWithoutItsShortcutCompanionAsksForTheCompanionAndShowsTheLicenceRefusal() {
        assertTrue(core.installPackageAsUser(buildApk("com.global.unitviptv"), 0).success)
        val activity = openCatalogForDownload()
        // Clicking a clone that is already added still opens the download dialog, because its
        // shortcut companion is not installed.
        activity.row(activity.items().indexOfFirst { it.packageName == "com.global.unitviptv" }).performClick()
        assertDownloadRefused()
    }

    private fun openCatalogForDownload(): ListActivity {
        // Installs a test key store and fixes the device's ANDROID_ID before the screen opens, so
        // the download flow has both when it runs.
        TestAndroidKeyStore.install()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f1c2a9e7b3d4c60")
        return open(catalog = true)
    }

    private fun assertDownloadRefused() {
        val message = { ShadowDialog.getLatestDialog().requireViewById<TextView>(R.id.catalog_download_message).text.toString() }
        // The dialog first shows the fetching text; waiting for that to change and then asserting
        // the exact activation error makes any other outcome fail.
        waitUntil { message() != app.getString(R.string.catalog_download_fetching) }
        assertEquals(app.getString(R.string.catalog_download_activation_error), message())
        // A refusal leaves the dialog open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun importingAnApkInstallsItAndARefusedImportLeavesNoCopy() {
        val activity = open()
        // The name ends in .apk but the content is plain text, so the import must be rejected.
        val notApk = File(app.filesDir, "notes.apk").apply { writeText("plain text") }
        import(activity, notApk)
        waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.list_import_failed) }
        // list() returns null when the staging directory does not exist, so both a missing
        // directory and an empty one pass.
        assertTrue(File(app.filesDir, "boxspace_apk_stage").list().isNullOrEmpty())

        import(activity, buildApk("com.example.imported"))
        waitUntil { activity.isFinishing }
        assertTrue(core.isInstalled("com.example.imported", 0))
    }

    private fun import(activity: ListActivity, file: File) {
        // Import starts from the toolbar menu item MENU_IMPORT, which must request
        // ACTION_OPEN_DOCUMENT; the result then returns a file URI as if the user had picked that
        // file.
        activity.requireViewById<Toolbar>(R.id.toolbar_layout).menu.performIdentifierAction(ListActivity.MENU_IMPORT, 0)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun open(catalog: Boolean = false): ListActivity {
        val intent = Intent(app, ListActivity::class.java).putExtra(ListActivity.EXTRA_CATALOG_MODE, catalog)
        val activity = Robolectric.buildActivity(ListActivity::class.java, intent).setup().get()
        val state = activity.requireViewById<StateView>(R.id.stateView)
        // StateView holds a ProgressBar while loading; the wait ends once it has no child or its
        // first child is some other view, such as the content or an empty state.
        waitUntil { state.childCount == 0 || state.getChildAt(0) !is ProgressBar }
        return activity
    }

    @Suppress("UNCHECKED_CAST")
    private fun ListActivity.items(): List<InstalledAppBean> =
        (requireViewById<RecyclerView>(R.id.recyclerView).adapter as RVAdapter<InstalledAppBean>).items

    private fun ListActivity.row(position: Int) =
        requireViewById<RecyclerView>(R.id.recyclerView).let { recycler ->
            recycler.scrollToPosition(position)
            // scrollToPosition only requests a layout; idling the main looper runs that layout so
            // a view holder exists for the position, otherwise the !! below would throw.
            idle()
            recycler.findViewHolderForAdapterPosition(position)!!.itemView
        }

    /** A launchable host app; its APK, when given, is its source. */
    private fun installOnHost(packageName: String, label: String, apk: File?) {
        val application = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
            // When an APK is given, both source paths point at it, so the host app appears to be
            // installed from that file.
            apk?.let { sourceDir = it.path; publicSourceDir = it.path }
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = application
        })
        // A launcher ResolveInfo makes the package show up as launchable; its activity is named
        // after the package with ".Main" appended.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply {
                activityInfo = ActivityInfo().apply {
                    this.packageName = packageName
                    name = "$packageName.Main"
                    applicationInfo = application
                }
            }
        )
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

/*
 * Each test checks one small policy object directly with fixed inputs. Real installs through
 * BlackBoxCore are used only where capacity counts installed packages, and real files only for
 * staging. The grid test changes Robolectric qualifiers and system features in place, so its later
 * checks run on the configuration left by earlier steps.
 */
package top.drararen.blackboxa.app

import android.content.pm.PackageManager
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import top.drararen.blackbox.BlackBoxCore
import top.drararen.blackboxa.R
import top.drararen.blackboxa.buildApk
import top.drararen.blackboxa.util.ApkImportStager
import top.drararen.blackboxa.view.apps.AppGridLayoutClass
import top.drararen.blackboxa.view.apps.AppGridUiPolicy

/** The rules the app's jobs rest on: capacity, PINs, auto-start, grid layout and APK staging. */
@RunWith(RobolectricTestRunner::class)
class AppRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val core = BlackBoxCore.get()

    @Test
    fun aUserHoldsFourAppsButReinstallsAndGoogleServicesStillPass() {
        (1..4).forEach { install("com.example.app$it") }
        // A Google services package installed past the limit does not count toward it, since count
        // stays 4.
        install("com.google.android.gms")

        assertEquals(4, AppCapacity.count(0))
        // A fifth new package is refused, an already installed one may be added again, and the
        // Play Store package passes even when the user is full.
        assertFalse(AppCapacity.canAdd("com.example.app5", 0))
        assertTrue(AppCapacity.canAdd("com.example.app1", 0))
        assertTrue(AppCapacity.canAdd("com.android.vending", 0))
    }

    @Test
    fun appLockPinIsFourDigitsDerivedWithItsSalt() {
        assertTrue(AppLockPinPolicy.isValid("0123"))
        // A valid PIN is exactly four characters, all digits; shorter, longer, lettered or empty
        // PINs are refused.
        listOf("123", "12345", "12a4", "").forEach { assertFalse(it, AppLockPinPolicy.isValid(it)) }
        val key = AppLockPinPolicy.derive("0123", byteArrayOf(1))
        // Derivation is deterministic for the same PIN and salt, and a different salt gives a
        // different key.
        assertArrayEquals(key, AppLockPinPolicy.derive("0123", byteArrayOf(1)))
        assertFalse(key.contentEquals(AppLockPinPolicy.derive("0123", byteArrayOf(2))))
        // A third argument of 999 is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { AppLockPinPolicy.derive("0123", byteArrayOf(1), 999) }
    }

    @Test
    fun autoStartSelectionIsForgottenOnlyWhenNeitherVisibleNorInstalled() {
        // A selection is cleared only when it is neither among the visible packages nor installed;
        // a blank selection is kept.
        assertTrue(AutoStartSelectionPolicy.shouldClearMissingSelection("a", setOf("b"), false))
        assertFalse(AutoStartSelectionPolicy.shouldClearMissingSelection("a", setOf("a"), false))
        assertFalse(AutoStartSelectionPolicy.shouldClearMissingSelection("a", emptySet(), true))
        assertFalse(AutoStartSelectionPolicy.shouldClearMissingSelection(" ", emptySet(), false))
    }

    @Test
    fun gridTakesColumnsAndSizesFromTheLayoutClass() {
        // Declares a touchscreen; leanback is added only later, for the television cases.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true)
        // setQualifiers changes the application's configuration in place, and resolve reads it
        // anew on each call.
        fun grid(qualifiers: String) = RuntimeEnvironment.setQualifiers(qualifiers).let { AppGridUiPolicy.resolve(app) }
        val expected = listOf(
            Triple("w411dp-h891dp-port", AppGridLayoutClass.PHONE_PORTRAIT, R.dimen.reuse_app_icon_well),
            Triple("w891dp-h411dp-land", AppGridLayoutClass.PHONE_LANDSCAPE, R.dimen.reuse_app_icon_well_phone_landscape),
            Triple("sw800dp-w800dp-h1280dp-port", AppGridLayoutClass.TABLET, R.dimen.reuse_app_icon_well_tablet),
        )
        expected.forEach { (qualifiers, layoutClass, iconWell) ->
            val grid = grid(qualifiers)
            // For each class, both the layout class and the icon well size must match that class's
            // dimension resource.
            assertEquals(qualifiers, layoutClass, grid.policy.layoutClass)
            assertEquals(qualifiers, app.resources.getDimensionPixelSize(iconWell), grid.metrics.iconWellPx)
        }
        // Portrait phone gives 3 columns, tablet 4.
        assertEquals(3, grid("w411dp-h891dp-port").policy.spanCount)
        assertEquals(4, grid("sw800dp-w800dp-h1280dp-port").policy.spanCount)

        // Leanback stays declared for the rest of the test, so both landscape sizes below resolve
        // with it.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val television = grid("w960dp-h540dp-land")
        assertEquals(AppGridLayoutClass.TELEVISION, television.policy.layoutClass)
        // A 960 dp wide television gets 4 columns, a 640 dp wide one 3.
        assertEquals(4, television.policy.spanCount)
        assertEquals(3, grid("w640dp-h360dp-land").policy.spanCount)
        assertEquals(app.resources.getDimensionPixelSize(R.dimen.reuse_app_icon_well_television), television.metrics.iconWellPx)
    }

    @Test
    fun stagerCopiesOnlyApksAndDiscardsOnlyItsOwnCopies() {
        // The name ends in .apk but the content is plain text, so the stager returns null instead
        // of copying.
        val notApk = File(app.filesDir, "notes.apk").apply { writeText("plain text") }
        // These bytes form content the stager accepts as an APK.
        val apk = File(app.filesDir, "chosen.apk").apply { writeBytes(byteArrayOf(0x50, 0x4B, 3, 4, 9)) }

        assertNull(ApkImportStager.stageIfApkSource(app, notApk.path))
        val staged = ApkImportStager.stageIfApkSource(app, apk.path)!!
        // The copy lands in the boxspace_apk_stage directory with identical bytes.
        assertTrue(staged.path, staged.parentFile!!.name == "boxspace_apk_stage" && staged.readBytes().contentEquals(apk.readBytes()))

        // A file outside the stage directory is not deleted: discard returns false and the file
        // remains.
        assertFalse(ApkImportStager.discard(app, apk))
        assertTrue(apk.exists())
        assertTrue(ApkImportStager.discard(app, staged))
        assertFalse(staged.exists())
    }

    private fun install(packageName: String) {
        assertTrue(core.installPackageAsUser(buildApk(packageName), 0).success)
    }
}

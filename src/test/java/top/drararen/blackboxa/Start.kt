/*
 * Runs one activity under Robolectric in a 960x540 landscape configuration with native graphics,
 * to see what it shows without a device. Before building the activity it fixes the DNS provider,
 * installs a software key store and turns the saved app language into resource qualifiers. It then
 * pumps the main looper for a set time so posted work can run. Afterwards it prints every visible
 * non-blank text and any activity started meanwhile, and writes a PNG of the decor view.
 */
package top.drararen.blackboxa

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import top.drararen.blackboxa.activation.TestAndroidKeyStore
import top.drararen.blackboxa.app.AppLanguageManager
import top.drararen.blackboxa.network.ReuseDnsManager
import java.io.File

/**
 * The start command (see README): starts the launcher activity, or the one named by -Dactivity, the way
 * Android starts it, under Robolectric; prints the texts on screen and writes a PNG of the window.
 * Not a test: surefire runs it only when asked for with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Pins DNS to "system" on every run, whatever was saved before.
        ReuseDnsManager.setProvider(app, "system")
        // Robolectric has no AndroidKeyStore: the device's key store is stood in for by a software one.
        TestAndroidKeyStore.install()
        // The app shows its own language (AppLanguageManager); Robolectric applies a language only as qualifiers.
        val language = java.util.Locale.forLanguageTag(AppLanguageManager.savedLanguage(app))
        // A saved "zh-CN" gives "+zh-rCN" and "en" gives "+en"; the leading plus adds to the
        // w960dp-h540dp-land qualifiers instead of replacing them.
        RuntimeEnvironment.setQualifiers("+" + language.language + if (language.country.isEmpty()) "" else "-r" + language.country)
        val named = System.getProperty("activity").orEmpty()
        val intent = if (named.isBlank()) {
            app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        } else {
            // A name containing a dot is taken as a full class name; otherwise resolve looks it up
            // among the manifest's activities.
            Intent().setClassName(app, if (named.contains('.')) named else resolve(named))
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup drives create, start, post-create, resume and visible, so the window exists before
        // the wait loop.
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        val seconds = System.getProperty("seconds", "5").toLong()
        // -Dseconds defaults to 5, which gives about 100 rounds of idling the looper every 50 ms
        // until 5000 ms have passed.
        val until = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // Only the first activity started since launch is read; nothing switches to it, so the
        // screenshot still shows the launched activity.
        val shown = shadowOf(app).nextStartedActivity
        val root = activity.window.decorView
        println("=== ${activity.javaClass.name}" + (shown?.component?.let { " (started ${it.className})" } ?: ""))
        printTexts(root, "")
        // createBitmap rejects a zero size, so each side is kept at least 1 pixel even when the
        // window was never laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // -Dscreenshot overrides the output path; the default is screenshots/<simple class
        // name>.png relative to the working directory.
        val out = File(System.getProperty("screenshot", "screenshots/${activity.javaClass.simpleName}.png")).absoluteFile
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $out")
    }

    /**
     * Throws NoSuchElementException when no declared activity ends with the name. Matching on "."
     * plus the name keeps, for example, "Main" from matching an activity called "FooMain".
     */
    private fun resolve(simpleName: String): String =
        RuntimeEnvironment.getApplication().packageManager
            .getPackageInfo(RuntimeEnvironment.getApplication().packageName, android.content.pm.PackageManager.GET_ACTIVITIES)
            .activities!!.map { it.name }.first { it.endsWith(".$simpleName") }

    private fun printTexts(view: View, indent: String) {
        // An invisible or gone view is skipped together with all its children. indent is passed on
        // unchanged, so the printed output is flat.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("$indent${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i), indent)
    }
}

/*
 * Builds a real, minimal APK on disk for tests that install or compare packages. It writes a
 * manifest into a fresh temp directory and runs aapt against the platform's framework resources.
 * If packaging fails, the caller fails with aapt's own output.
 */
package top.drararen.blackboxa

import java.io.File
import java.nio.file.Files

/**
 * The tests' one APK: a manifest of [packageName] with a launcher activity, packaged by aapt as the
 * build packages the app. [application] is added inside its application element.
 */
fun buildApk(packageName: String, label: String = packageName, versionCode: Int = 1, application: String = ""): File {
    val dir = Files.createTempDirectory("apk").toFile()
    val manifest = File(dir, "AndroidManifest.xml")
    // Values are spliced into the XML unescaped, so packageName, label and application must
    // already be valid manifest text.
    manifest.writeText(
        """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName" """ +
            """android:versionCode="$versionCode" android:versionName="1.0"><application android:label="$label">""" +
            """<activity android:name=".Main"><intent-filter><action android:name="android.intent.action.MAIN" />""" +
            """<category android:name="android.intent.category.LAUNCHER" /></intent-filter></activity>""" +
            """$application</application></manifest>"""
    )
    val apk = File(dir, "base.apk")
    val process = ProcessBuilder(
        "aapt", "package", "-f", "-M", manifest.path,
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path
    ).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    // stderr is merged into stdout, so this failure message carries all of aapt's diagnostics.
    check(process.waitFor() == 0) { output }
    return apk
}

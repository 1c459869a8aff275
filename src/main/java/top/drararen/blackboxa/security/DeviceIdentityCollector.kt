package top.drararen.blackboxa.security

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.File

object DeviceIdentityCollector {

    fun collect(context: Context): DeviceIdentity = DeviceIdentity.create(
        androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty(),
        brand = Build.BRAND.orEmpty(),
        model = Build.MODEL.orEmpty(),
        manufacturer = Build.MANUFACTURER.orEmpty(),
        packageName = DeviceIdentity.PACKAGE_NAME,
        device = Build.DEVICE.orEmpty(),
        product = Build.PRODUCT.orEmpty(),
        hardware = Build.HARDWARE.orEmpty(),
        board = Build.BOARD.orEmpty(),
        cpuinfoSerial = readCpuInfoSerial(),
    )

    internal fun parseCpuInfoSerial(cpuInfo: String): String? =
        serialPattern.find(cpuInfo)?.groupValues?.getOrNull(1)

    /**
     * A missing or unreadable file, or any thrown error, yields null, which becomes ABSENT_SERIAL
     * instead of failing collect.
     */
    private fun readCpuInfoSerial(): String? = try {
        val file = File("/proc/cpuinfo")
        if (!file.isFile || !file.canRead()) null else parseCpuInfoSerial(file.readText(Charsets.UTF_8))
    } catch (_: Throwable) {
        null
    }

    /**
     * Case-insensitive and per-line, so "Serial\t: 00ab" matches; the first such line wins and
     * trailing whitespace is dropped.
     */
    private val serialPattern = Regex("(?im)^\\s*serial\\s*:\\s*(.+?)\\s*$")
}

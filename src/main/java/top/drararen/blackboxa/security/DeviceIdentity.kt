package top.drararen.blackboxa.security

import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale

data class DeviceIdentity private constructor(
    val androidId: String,
    val brand: String,
    val model: String,
    val manufacturer: String,
    val packageName: String,
    val device: String,
    val product: String,
    val hardware: String,
    val board: String,
    val cpuinfoSerial: String,
) {

    /**
     * Field order and names feed the hash directly; reordering or renaming any entry changes every
     * deviceId.
     */
    val canonical: String by lazy {
        CanonicalFields.serialize(
            linkedMapOf(
                "android_id" to androidId,
                "brand" to brand,
                "model" to model,
                "manufacturer" to manufacturer,
                "package_name" to packageName,
                "device" to device,
                "product" to product,
                "hardware" to hardware,
                "board" to board,
                "cpuinfo_serial" to cpuinfoSerial,
            ),
        )
    }

    /**
     * Lowercase hex of SHA-256 is always 64 characters; the 0xFF mask turns byte -1 into "ff"
     * rather than a negative value.
     */
    val deviceId: String by lazy {
        MessageDigest.getInstance("SHA-256")
            .digest(canonical.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(Locale.ROOT, byte.toInt() and 0xFF) }
    }

    /**
     * The payload adds the derived id and FORMAT to the normalized fields; FORMAT is not part of
     * the hashed canonical text.
     */
    fun toPayload(): LinkedHashMap<String, String> = linkedMapOf(
        "device_id" to deviceId,
        "android_id" to androidId,
        "brand" to brand,
        "model" to model,
        "manufacturer" to manufacturer,
        "package_name" to packageName,
        "device" to device,
        "product" to product,
        "hardware" to hardware,
        "board" to board,
        "cpuinfo_serial" to cpuinfoSerial,
        "device_id_format" to FORMAT,
    )

    companion object {
        const val FORMAT = "reuse-device-id-v1"
        const val ABSENT_SERIAL = "__absent__"
        const val PACKAGE_NAME = "com.rtxapps.reuse"

        private val invalidValues = setOf("unknown", "unknow", "null", "none", "n/a", "unavailable", "unsupported")

        fun create(
            androidId: String,
            brand: String,
            model: String,
            manufacturer: String,
            packageName: String,
            device: String,
            product: String,
            hardware: String,
            board: String,
            cpuinfoSerial: String?,
        ): DeviceIdentity {
            val normalizedAndroidId = normalize(androidId)
            require(isValidAndroidId(normalizedAndroidId)) { "Invalid Android ID" }
            val normalizedPackage = normalize(packageName)
            // Any other package after normalization throws, so every instance carries
            // PACKAGE_NAME.
            require(normalizedPackage == PACKAGE_NAME) { "Invalid ReUse package name" }
            return DeviceIdentity(
                androidId = normalizedAndroidId,
                brand = normalize(brand),
                model = normalize(model),
                manufacturer = normalize(manufacturer),
                packageName = normalizedPackage,
                device = normalize(device),
                product = normalize(product),
                hardware = normalize(hardware),
                board = normalize(board),
                cpuinfoSerial = normalizeCpuSerial(cpuinfoSerial),
            )
        }

        fun normalizeCpuSerial(serial: String?): String {
            val normalized = normalize(serial.orEmpty())
            if (normalized == ABSENT_SERIAL) return normalized
            // Blank, placeholder and all-zero serials such as "0000-0000" collapse to
            // ABSENT_SERIAL; valid serials keep their separators.
            if (normalized.isEmpty() || invalidValues.contains(normalized)) return ABSENT_SERIAL
            val compact = normalized.replace(Regex("[^a-z0-9]"), "")
            if (compact.isEmpty() || compact.matches(Regex("^0+$"))) return ABSENT_SERIAL
            return normalized
        }

        // Trim, NFC, then root-locale lowercase: composed and decomposed forms hash alike
        // regardless of device locale.
        private fun normalize(value: String): String =
            Normalizer.normalize(value.trim(), Normalizer.Form.NFC).lowercase(Locale.ROOT)

        private fun isValidAndroidId(value: String): Boolean {
            if (value.isEmpty() || invalidValues.contains(value)) return false
            val compact = value.replace(Regex("[^a-z0-9]"), "")
            if (!value.matches(Regex("^[a-z0-9._:-]{6,128}$"))) return false
            // Allowed separators are stripped first, so an id like "00:00:00" is rejected as all
            // zeros.
            if (compact.isEmpty() || compact.matches(Regex("^0+$"))) return false
            return true
        }
    }
}

/*
 * Stand-in for the virtualization engine's fake-location store, for tests and runs of this app only; not
 * the engine. Per user and package: a pattern (real or fake) and the location to report.
 */
package top.drararen.blackbox.fake.location

import android.content.Context
import top.drararen.blackbox.BlackBoxCore

data class FakeLocation(val latitude: Double, val longitude: Double)

object FakeLocationManager {
    const val PATTERN_REAL = 0
    const val PATTERN_FAKE = 1

    fun getPattern(userId: Int, packageName: String): Int =
        preferences().getInt("pattern_${userId}_$packageName", PATTERN_REAL)

    fun setPattern(userId: Int, packageName: String, pattern: Int) {
        preferences().edit().putInt("pattern_${userId}_$packageName", pattern).apply()
    }

    fun getLocation(userId: Int, packageName: String): FakeLocation? {
        val value = preferences().getString("location_${userId}_$packageName", null) ?: return null
        val (latitude, longitude) = value.split(',').map(String::toDouble)
        return FakeLocation(latitude, longitude)
    }

    /** Null removes the stored location. */
    fun setLocation(userId: Int, packageName: String, location: FakeLocation?) {
        val key = "location_${userId}_$packageName"
        preferences().edit().apply {
            if (location == null) remove(key) else putString(key, "${location.latitude},${location.longitude}")
        }.apply()
    }

    private fun preferences() =
        BlackBoxCore.getContext().getSharedPreferences("blackbox_location", Context.MODE_PRIVATE)
}

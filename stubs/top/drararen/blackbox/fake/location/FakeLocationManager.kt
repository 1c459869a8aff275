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

    fun getPattern(userId: Int, packageName: String): Int =
        preferences().getInt("pattern_${userId}_$packageName", PATTERN_REAL)

    fun getLocation(userId: Int, packageName: String): FakeLocation? {
        val value = preferences().getString("location_${userId}_$packageName", null) ?: return null
        val (latitude, longitude) = value.split(',').map(String::toDouble)
        return FakeLocation(latitude, longitude)
    }

    private fun preferences() =
        BlackBoxCore.getContext().getSharedPreferences("blackbox_location", Context.MODE_PRIVATE)
}

package top.drararen.blackboxa.bean

import android.graphics.drawable.Drawable
import top.drararen.blackbox.fake.location.FakeLocation

/** A virtual app with its location pattern and the fake location it reports. */
data class FakeLocationBean(
    val packageName: String,
    val name: String,
    val icon: Drawable?,
    val fakeLocationPattern: Int,
    val fakeLocation: FakeLocation?
)

package top.drararen.blackboxa.bean

import android.graphics.drawable.Drawable

/** A virtual app as the home grid shows it. */
data class AppInfo(
    val name: String,
    val icon: Drawable?,
    val packageName: String,
    val isXpModule: Boolean
)

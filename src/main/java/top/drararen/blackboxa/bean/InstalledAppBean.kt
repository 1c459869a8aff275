package top.drararen.blackboxa.bean

import android.graphics.drawable.Drawable

/** A row of the add-apps list: a host app, or a compatible catalog app in catalog mode. */
data class InstalledAppBean(
    val name: String,
    val icon: Drawable?,
    val packageName: String,
    val isInstall: Boolean,
    val catalogMode: Boolean,
    val availability: CompatibleAppAvailability
)

package top.drararen.blackboxa.util

import androidx.annotation.StringRes
import top.drararen.blackboxa.app.App

/** A string of the app's resources, for code without a context at hand. */
fun getString(@StringRes id: Int): String = App.context.getString(id)

package top.drararen.blackboxa.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

object RequiredPermissions {

    /**
     * The settings screen where the user allows this app to install packages: the per-app
     * unknown-sources page from O on, the security page before. Null when no activity handles it.
     */
    fun packageInstallSettingsIntent(context: Context): Intent? {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }
        return intent.takeIf { it.resolveActivity(context.packageManager) != null }
    }
}
